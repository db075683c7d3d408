package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.core2.AccountManager;
import base.BaseActivity;
import user.UserInfo;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Point records of an ipoint activity (點數紀錄). It hosts IpointRecordFragment and hands it the
 * intent's extras as arguments (data, permit_idno, sdate, isGiverRecord, isOtherTea,
 * isStatisticRecord, top_*, mypoint, hold_sum_str; isMgtRecord, isAwdRecord, isOpenPointMgtRecord
 * only pick the title). A student or parent sees their own points (isPermitView).
 */
public class IpointRecordActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipoint_record_new);
        setupNavigationBar();

        Bundle args = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
        UserInfo userInfo = AccountManager.getInstance(this).getCurrentUser();
        if (!args.containsKey("isPermitView")) {
            args.putBoolean("isPermitView", !"sch".equals(userInfo.getRole()));
        }
        if (savedInstanceState == null) {
            IpointRecordFragment fragment = IpointRecordFragment.newInstance();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.fragmentLayout, fragment).commit();
        }
    }

    private String title() {
        if (getIntent().getBooleanExtra("isAwdRecord", false)) return "兌換紀錄";
        if (getIntent().getBooleanExtra("isStatisticRecord", false)) return "點數統計";
        if (getIntent().getBooleanExtra("isMgtRecord", false)
                || getIntent().getBooleanExtra("isOpenPointMgtRecord", false)) return "配發紀錄";
        return "點數紀錄";
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null,
                -1, v -> finish()));
        navigationBar.setTitle(title());

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
        }
        ft.commit();
    }
}
