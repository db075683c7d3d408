/*
 * Hosts the ipoint class list screen, with a menu fragment in the menulist container and
 * IpointClassListFragment in container_view. initialize parses the Intent first and then adds both
 * fragments, and the class list fragment gets the whole Intent extras bundle as its arguments. The
 * boolean extra isHelpExchange picks the navigation title, "兌換管理" (exchange management) or "班級列表"
 * (class list). The back key closes the end-side drawer when it is open and otherwise finishes the
 * activity.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.core2.AccountManager;

import app.core.AppGlobals;
import app.core.AppLog;

import base.BaseActivity;

import user.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class IpointClassListActivity extends IpointBaseActivity {

    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    private android.view.LayoutInflater inflater;
    private AppGlobals session;
    private UserInfo userInfo;
    private JSONObject intentData;
    /**
     * Set from the "isHelpExchange" extra in parseIntentData and false when that extra is absent;
     * setupNavigationBar reads its value at the time it runs.
     */
    private boolean isHelpExchange = false;

    private IpointClassListFragment classListFragment;
    private IpointMenuFragment menuFragment;

    private Fragment currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = AppGlobals.getInstance();
        session.pushActivity(this);
        setContentView(R.layout.models_ipoint_class_list);

        initialize();
    }

    @Override
    protected void setupNavigationBar() {
        super.setupNavigationBar();
        String title = isHelpExchange ? "兌換管理" : "班級列表";
        navigationBar.setTitle(title);
    }

    private void initialize() {
        userInfo = AccountManager.getInstance(this).getCurrentUser();
        inflater = android.view.LayoutInflater.from(this);
        parseIntentData();
        setupPlaceholder();
        showMenuFragment();
        showClassListFragment();
    }

    private void setupPlaceholder() {
    }

    private void parseIntentData() {
        Intent intent = getIntent();
        String dataJson = intent.getStringExtra("data");
        isHelpExchange = intent.getBooleanExtra("isHelpExchange", false);

        // A blank or missing "data" extra becomes an empty JSONObject rather than a parse attempt.
        if (StringUtil.isBlank(dataJson)) {
            intentData = new JSONObject();
        } else {
            try {
                intentData = new JSONObject(dataJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void showMenuFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction t = fm.beginTransaction();
        Fragment existingFragment = fm.findFragmentById(R.id.menulist);

        // Both branches build a new IpointMenuFragment from this activity and the shared session;
        // the add or replace choice only depends on whether the container already holds a
        // fragment.
        if (existingFragment == null) {
            menuFragment = new IpointMenuFragment(this, session);
            t.add(R.id.menulist, menuFragment);
            t.commit();
        } else {
            menuFragment = new IpointMenuFragment(this, session);
            t.replace(R.id.menulist, menuFragment);
            t.commit();
        }
    }

    private void showClassListFragment() {
        classListFragment = IpointClassListFragment.newInstance();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction t = fm.beginTransaction();
        Fragment existingFragment = fm.findFragmentById(R.id.container_view);

        currentFragment = classListFragment;
        AppLog.debug(logTag, "NowOpenFragment = " + currentFragment.getClass().getSimpleName());

        // The full extras, including "data" and "isHelpExchange", become the fragment's arguments;
        // the bundle is null when the Intent carries no extras.
        Bundle bundle = getIntent().getExtras();
        AppLog.debug(logTag, "Bundle = " + bundle);

        currentFragment.setArguments(bundle);

        if (existingFragment == null) {
            t.add(R.id.container_view, currentFragment);
            t.commit();
        } else {
            t.replace(R.id.container_view, currentFragment);
            t.commit();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event is handled, since held-key repeats have a non-zero count and
        // fall through to super; returning true consumes it so the default back handling doesn't
        // also run.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (drawerLayout.isDrawerOpen(Gravity.END)) {
                drawerLayout.closeDrawer(Gravity.END);
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
