/*
 * Shows the detail screen for online tuition payment. onCreate registers the activity with the
 * shared globals, inflates the layout and calls setupScreen, which loads the current user, places
 * a title-bar fragment, binds the text views and fills in the school name. As an API callback, an
 * error result becomes an alert dialog and array results are logged; the back key and the title
 * bar's back action both finish the activity.
 */
package tw.com.gartavan.app.scss12.schapp.models.tuition;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.core.ApiCallback;
import app.core.AppGlobals;
import app.core.AppLog;

import app.core2.AccountManager;

import app.listener.UploadResultListener;

import base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.Modeltop;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import user.UserInfo;

public class TuitionDetailActivity extends BaseActivity implements UploadResultListener, ApiCallback {
    /**
     * Simple class name used as the log tag, taken after the last dot of the full name: for
     * example, "a.b.TuitionDetailActivity" gives "TuitionDetailActivity".
     */
    private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private AppGlobals session;
    private UserInfo user;
    private LinearLayout itemLayout;

    private AlleTextView schoolNameText;
    private AlleTextView titleText;
    private AlleTextView dateText;
    private AlleTextView accountText;
    private AlleTextView totalText;
    private AlleTextView statusText;
    private AlleTextView memoText;

    private void setupScreen() {
        // user must be read before showSchoolName, and bindViews must run before it too, since
        // showSchoolName writes the user's school name to schoolNameText.
        user = AccountManager.getInstance(this).getCurrentUser();
        showTitleBar("線上學雜費繳費");
        bindViews();
        showSchoolName();
    }

    private void showSchoolName() {
        schoolNameText.setText(user.getSchoolName());
    }

    private void bindViews() {
        schoolNameText = findViewById(R.id.schnameText);
        titleText = findViewById(R.id.titleText);
        dateText = findViewById(R.id.dateText);
        accountText = findViewById(R.id.accountText);
        totalText = findViewById(R.id.totalText);
        statusText = findViewById(R.id.statusText);
        memoText = findViewById(R.id.memoText);
        itemLayout = findViewById(R.id.itemLayout);
    }

    private void showTitleBar(String title) {
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();


        // Adds the title bar on first run and replaces it otherwise, so only one title bar sits in
        // the frame.
        if(fm.findFragmentById(R.id.modeltopLayout) ==  null) {
            Modeltop modeltop = Modeltop.newInstance(title, 4);
            ft.add(R.id.modeltopLayout, modeltop);
            ft.commitAllowingStateLoss();
        } else {
            Modeltop modeltop = Modeltop.newInstance(title, 4);
            ft.replace(R.id.modeltopLayout, modeltop);
            ft.commitAllowingStateLoss();
        }
    }

    /*************************************************************************/
    @Override
    public void onResult(JSONObject extra, String tag) {
        AppLog.debug(className,"ApiName = " + tag + " para = " + extra );

        try {
            // Falls back to the local unknown-error string when the result has no "message" key.
            String msg = extra.has("message") ? extra.getString("message") : getString(R.string.unkoown_error);

            // Keeps the text after the first colon, so "E01: timeout" becomes " timeout". With no
            // colon, indexOf gives -1, the start becomes 0 and the whole message is kept.
            msg = msg.substring(msg.indexOf(":") + 1);

            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(msg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onResultArray(JSONArray resultArray, String tag, JSONObject extra) {
        AppLog.debug(className,"ApiName = " + tag + " para = " + resultArray );

        switch (tag) {

        }

    }

    @Override
    public void onBack() {
        closePage();
    }

    @Override
    public void onAction() {

    }

    @Override
    public void closePage() {
        finish();

    }

    /*************************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = AppGlobals.getInstance();
        session.pushActivity(this);
        setContentView(R.layout.models_tuition_detail);
        setupScreen();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event is handled, so holding the key does not call closePage
        // repeatedly; returning true consumes the event.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            closePage();
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }


}
