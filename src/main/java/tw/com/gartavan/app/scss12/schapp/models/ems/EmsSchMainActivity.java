/*
 * Menu screen whose four tiles lead to the add-value screen in three modes, or to the lamp screen.
 * The self mode opens EmsAddValueClsActivity at once. The class and stored modes first store the
 * requested extra in pendingKey and send a request through AttachmentHelper. The ems_status reply
 * arrives in onResultArray, which copies the tutor's classroom row into the shared user info and
 * only then opens the add-value screen with the pending extra.
 */
package tw.com.gartavan.app.scss12.schapp.models.ems;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import api.AttachmentHelper;
import app.core.AppGlobals;
import app.core2.AccountManager;
import app.listener.UploadResultListener;

import base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.models.ems.app_lamp.EmsAppLampMainActivity;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import user.ClassInfo;

/**
 * EMS home (能源管理), opened from the module list, the "app-ems"/"main" push and the EMS widget
 * ("emswidget"): class electricity, own electricity, stored-value records and classroom lamps.
 */
public class EmsSchMainActivity extends BaseActivity implements UploadResultListener {

    /** The mode (class or stored) to open once the tutor's classroom is set. */
    private String pendingKey;

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, -1, v -> finish()));
        navigationBar.setTitle("能源管理");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
        }
        ft.commit();
    }

    private void openAddValue(String extraKey) {
        Intent intent = new Intent(this, EmsAddValueClsActivity.class);
        // A null key means class mode and adds no extra. Otherwise the key, such as is_self or
        // fromStored, is set to true.
        if (extraKey != null) intent.putExtra(extraKey, true);
        startActivity(intent);
    }

    /** Class and stored modes read the classroom from the shared user info: the tutor's, from the widget's ems_status rows. */
    private void openClassroom(String extraKey) {
        // pendingKey must be set before the request, because onResultArray reads it when the reply
        // comes back.
        pendingKey = extraKey;
        new AttachmentHelper(this).sendRequest(AppGlobals.getInstance().getTargetUrlBase(), new JSONObject(), AppGlobals.getInstance().getAccessToken());
    }

    @Override
    public void onResult(JSONObject jsonObject, String url) {
    }

    @Override
    public void onResultArray(JSONArray rows, String url, JSONObject para) throws JSONException {
        if (!"ems_status".equals(url)) return;
        ClassInfo tutor = AccountManager.getInstance(this).getClassInfo();
        JSONObject classroom = new JSONObject();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            // Rows for other classes are skipped, and every row is skipped when no tutor class is
            // set. If several rows match, the last one's values remain.
            if (tutor == null || !tutor.getClassId().equals(row.optString("classid"))) continue;
            classroom.put("uuid", row.optString("classroom_uuid"));
            classroom.put("classname", row.optString("classname"));
            classroom.put("used_unit", row.optString("classid"));
            // balance is copied with opt, which keeps its JSON type instead of turning it into a
            // string.
            classroom.put("balance", row.opt("balance"));
        }
        // Stored even when nothing matched; in that case the add-value screen gets an empty
        // object.
        AppGlobals.getInstance().setUserInfo(classroom);
        openAddValue(pendingKey);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppGlobals.getInstance().pushActivity(this);
        setContentView(R.layout.activity_ems_sch_main);
        setupNavigationBar();
        findViewById(R.id.classWattLayout).setOnClickListener(v -> openClassroom(null));
        findViewById(R.id.selfWattLayout).setOnClickListener(v -> openAddValue("is_self"));
        findViewById(R.id.storedLayout).setOnClickListener(v -> openClassroom("fromStored"));
        findViewById(R.id.lampLayout).setOnClickListener(v -> startActivity(new Intent(this, EmsAppLampMainActivity.class)));
    }
}
