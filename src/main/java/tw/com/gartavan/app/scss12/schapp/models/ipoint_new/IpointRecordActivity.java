package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.os.Bundle;

import app.core.AppGlobals;
import app.core2.AccountManager;
import user.UserInfo;

import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Point records of an ipoint activity (點數紀錄). It hosts IpointRecordFragment and hands it the
 * intent's extras as arguments (data, permit_idno, sdate, isGiverRecord, isOtherTea,
 * isStatisticRecord, top_*, mypoint, hold_sum_str; isMgtRecord, isAwdRecord, isOpenPointMgtRecord
 * only pick the title). A student or parent sees their own points (isPermitView). The ipoint
 * menu (IpointMenuFragment) sits in the menulist drawer.
 */
public class IpointRecordActivity extends IpointBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipoint_record_new);

        Bundle args = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
        UserInfo userInfo = AccountManager.getInstance(this).getCurrentUser();
        if (!args.containsKey("isPermitView")) {
            args.putBoolean("isPermitView", !"sch".equals(userInfo.getRole()));
        }
        if (savedInstanceState == null) {
            IpointRecordFragment fragment = IpointRecordFragment.newInstance();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.fragmentLayout, fragment)
                    .add(R.id.menulist, new IpointMenuFragment(this, AppGlobals.getInstance())).commit();
        }
    }

    private String title() {
        if (getIntent().getBooleanExtra("isAwdRecord", false)) return "兌換紀錄";
        if (getIntent().getBooleanExtra("isStatisticRecord", false)) return "點數統計";
        if (getIntent().getBooleanExtra("isMgtRecord", false)
                || getIntent().getBooleanExtra("isOpenPointMgtRecord", false)) return "配發紀錄";
        return "點數紀錄";
    }

    @Override
    protected void setupNavigationBar() {
        super.setupNavigationBar();
        navigationBar.setTitle(title());
    }
}
