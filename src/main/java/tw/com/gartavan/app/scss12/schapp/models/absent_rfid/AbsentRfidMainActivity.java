/*
 * Runs a screen for locally stored absence sign-in records: it shows how many are stored, opens
 * the record or sign pages, and uploads the stored records. On a sync tap, showSyncConfirm asks
 * for confirmation. syncAbsentData then shows a progress dialog and reads the records from
 * AbsentRecordStore. uploadSignInfos posts them through AbsentRecordApi. onResultArray clears the
 * store and refreshes the count when the "rfid_absent_complement_for_app" result arrives. The
 * user's role decides which layouts are visible and which record page opens, and "sch" is the role
 * given full access.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent_rfid;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.api.AbsentRecordApi;
import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.AbsentRecordStore;
import app.core2.AccountManager;
import app.listener.UploadResultListener;
import base.BaseActivity;
import user.UserInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class AbsentRfidMainActivity extends BaseActivity implements UploadResultListener {

    /**
     * Log tag made from the text after the last dot, e.g. "x.y.AbsentRfidMainActivity" gives
     * "AbsentRfidMainActivity"; with no dot, lastIndexOf gives -1, so the whole name is kept.
     */
    private final String simpleClassName = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private AppGlobals sessionManager;
    private LinearLayout recordLayout;
    private UserInfo accountData;
    private ProgressDialog progressDialog;
    private LinearLayout syncLayout;
    private LinearLayout signLayout;
    private LinearLayout recordCountLayout;
    private AlleTextView recordCountText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppGlobals.getInstance().pushActivity(this);

        setContentView(R.layout.models_absent_rfid_main);

        sessionManager = AppGlobals.getInstance();
        progressDialog = new ProgressDialog(this);
        // The current user must be non-null, since getRole is dereferenced here and again in
        // bindViews and openPage.
        accountData = AccountManager.getInstance(this).getCurrentUser();
        AppLog.debug(simpleClassName, "accountData = " + accountData.getRole());

        // The order matters: bindViews reads accountData set above, and setListeners needs the
        // layouts that bindViews assigns.
        setupNavigationBar();
        bindViews();
        setListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The badge count is recomputed on every resume, including the return from pages opened by
        // openPage.
        updateRecordCount();
    }

    private void syncAbsentData() {
        progressDialog.setMessage("資料同步中...");
        progressDialog.show();

        // Every stored record goes in one upload; the store is only cleared once the matching
        // result arrives in onResultArray.
        JSONArray data = AbsentRecordStore.get(this).getSignInfos();
        AppLog.debug(simpleClassName, "data = " + data.length());
        uploadSignInfos(data);
    }


    private void bindViews() {
        recordLayout = (LinearLayout) findViewById(R.id.record);
        signLayout = (LinearLayout) findViewById(R.id.sign);
        syncLayout = (LinearLayout) findViewById(R.id.sync);
        // Any role other than "sch" hides the sign and sync entries, so only the record entry
        // stays usable.
        if (!accountData.getRole().equals("sch")) {
            signLayout.setVisibility(View.GONE);
            syncLayout.setVisibility(View.GONE);
        }
        recordCountText = (AlleTextView) findViewById(R.id.recordCount);
        recordCountLayout = (LinearLayout) findViewById(R.id.recordCountLayout);
    }

    private void setListeners() {
        recordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPage("record");
            }
        });

        signLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPage("sign");
            }
        });

        syncLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSyncConfirm();
            }
        });
    }

    /**
     * The badge is shown only for a positive count, so a count of zero hides it rather than
     * showing "0".
     */
    private void updateRecordCount() {
        int count = AbsentRecordStore.get(this).getCount();
        if (count > 0) {
            recordCountLayout.setVisibility(View.VISIBLE);
            recordCountText.setText(String.valueOf(count));
        } else {
            recordCountLayout.setVisibility(View.GONE);
        }
    }

    private void setupNavigationBar() {
        NavigationBar frag = NavigationBar.newInstance();
        View.OnClickListener listener = (v) -> onBackClicked(v);
        frag.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null,
                null, -1, listener));
        frag.setTitle("到校管理");

        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction fs = fragmentManager.beginTransaction();
        // If the top container is empty the bar is added; otherwise any fragment already there is
        // replaced, so repeated calls leave one bar. Both paths commit even after state saving.
        boolean fragmentPopped = fragmentManager.findFragmentById(R.id.modeltopLayout) == null;
        if (fragmentPopped) {
            fs.add(R.id.modeltopLayout, frag);
            fs.commitAllowingStateLoss();
        } else { // fragment already exists
            fs.replace(R.id.modeltopLayout, frag);
            fs.commitAllowingStateLoss();
        }
    }

    private void onBackClicked(View view) {
        closeActivity();
    }

    public void closeActivity() {
        this.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press closes the screen; key repeats fall through to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            closeActivity();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResult(JSONObject data, String apiName) {

        AppLog.debug(simpleClassName, "ApiName = " + apiName + " para = " + data);
    }

    protected void uploadSignInfos(JSONArray data) {
        JSONObject jobjForSend = new JSONObject();
        try {
            // The request body has the form {"sign_infos": [record, ...]}, sent with the session's
            // base URL and access token. Any exception is printed and nothing is uploaded.
            jobjForSend.put("sign_infos", data);
            AbsentRecordApi api = new AbsentRecordApi(this);
            api.upload(sessionManager.getTargetUrlBase(), jobjForSend, sessionManager.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResultArray(JSONArray arrayForReturn, String apiName, JSONObject obj) {
        AppLog.debug(simpleClassName, "ApiName = " + apiName + " para = " + arrayForReturn);
        switch (apiName) {
            // On this upload result, the local records are cleared, the badge is updated, and the
            // progress dialog opened by syncAbsentData is dismissed. Other api names are ignored.
            case "rfid_absent_complement_for_app":
                Toast.makeText(this, "同步完成", Toast.LENGTH_LONG).show();
                AbsentRecordStore.get(this).clear();
                updateRecordCount();
                progressDialog.dismiss();
                break;
            default:
                break;
        }
    }

    private void showSyncConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("確定同步補簽到紀錄回線上？");
        builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                syncAbsentData();
            }
        });
        // A null listener means cancelling just closes the dialog without syncing.
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    private void openPage(String type) {
        Intent it = new Intent();
        // setListeners passes only "record" and "sign". For "record", the "sch" role opens the
        // school record page and other roles open the student record page.
        switch (type) {
            case "record":
                if (accountData.getRole().equals("sch")) {
                    it.setClass(this, AbsentRfidRecordActivity.class);
                } else {
                    it.setClass(this, AbsentRfidStdRecordActivity.class);
                }
                break;
            case "sign":
                it.setClass(this, AbsentRfidSignActivity.class);
                break;
            default:
                break;
        }
        this.startActivity(it);
    }

}
