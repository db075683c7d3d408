/*
 * Shows six editable fields prefilled from AccessConfig and, on save, posts them as one JSON
 * object to the pickup settings service. save checks each field in a fixed order and stops at the
 * first bad one with a toast that names it. It then nests the drop-off and pick-up start and end
 * times as in_time and out_time objects beside week and qrcode_access_time. A successful response
 * sets RESULT_OK and closes the screen, while a failure leaves the edits in place and toasts the
 * server message.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_school_security.settings;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.api.ApiRequest3;
import app.core.AppGlobals;
import app.core.AppLog;
import app.listener.ApiCallback;
import app.settings.AccessConfig;
import base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Kindergarten security settings for managers: open weekdays, drop-off and pick-up time windows and
 * how long a pickup QR code stays valid. Starts from the values SchoolSecurityMainActivity loaded
 * into AccessConfig; a saved change returns RESULT_OK so the main screen reads the settings again.
 */
public class SchoolSecuritySettingActivity extends BaseActivity implements ApiCallback {
    private final String tag = getClass().getSimpleName();
    /**
     * The order of these fields matters. save pairs them by position with its label array and
     * treats positions 1 to 4 as the times that must be four characters.
     */
    private EditText weekEdit, inStimeEdit, inEtimeEdit, outStimeEdit, outEtimeEdit, qrcodeTimeEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school_security_setting);
        setupNavigationBar();

        weekEdit = findViewById(R.id.weekEdit);
        inStimeEdit = findViewById(R.id.inStimeEdit);
        inEtimeEdit = findViewById(R.id.inEtimeEdit);
        outStimeEdit = findViewById(R.id.outStimeEdit);
        outEtimeEdit = findViewById(R.id.outEtimeEdit);
        qrcodeTimeEdit = findViewById(R.id.qrcodeTimeEdit);

        // Prefilled from AccessConfig as it stands when the screen opens. Nothing here reloads the
        // values or writes them back to AccessConfig.
        weekEdit.setText(AccessConfig.getWeek());
        inStimeEdit.setText(AccessConfig.getInStartTime());
        inEtimeEdit.setText(AccessConfig.getInEndTime());
        outStimeEdit.setText(AccessConfig.getOutStartTime());
        outEtimeEdit.setText(AccessConfig.getOutEndTime());
        qrcodeTimeEdit.setText(AccessConfig.getQrcodeAccessTime());

        findViewById(R.id.saveBtn).setOnClickListener(v -> save());
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null,
                -1, v -> finish()));
        navigationBar.setTitle("設定");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
        }
        ft.commit();
    }

    private void save() {
        if (AppGlobals.getInstance().isRapidTap()) return;
        // every field is needed (接送安全 reads the times as numbers, HHmm): an empty one, or a time not of 4 digits, is refused, nothing sent
        EditText[] edits = {weekEdit, inStimeEdit, inEtimeEdit, outStimeEdit, outEtimeEdit, qrcodeTimeEdit};
        // Must keep the same length and order as edits, since labels[i] names the field held in
        // edits[i].
        int[] labels = {R.string.pickup_security_week, R.string.pickup_security_in_stime, R.string.pickup_security_in_etime,
                R.string.pickup_security_out_stime, R.string.pickup_security_out_etime, R.string.pickup_security_qrcode_time};
        for (int i = 0; i < edits.length; i++) {
            String text = edits[i].getText().toString().trim();
            // && binds tighter than ||, so the length rule applies only to indexes 1 to 4. The
            // week (0) and QR code time (5) only need to be non-blank. For example, an in-start
            // time of "730" has 3 characters and is refused, while "0730" passes. Only the length
            // is checked.
            if (text.isEmpty() || i > 0 && i < 5 && text.length() != 4) {
                // The HHmm hint is added only for a time of the wrong length. A blank field gets
                // just 請輸入 and its label.
                Toast.makeText(this, "請輸入" + getString(labels[i]) + (text.isEmpty() ? "" : "（HHmm）"), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // The fields are read and trimmed again here, and they hold the same text that was just
        // validated. The result has the shape {"week":…,
        // "in_time":{"stime":"0730","etime":"0810"}, "out_time":{…}, "qrcode_access_time":…}.
        JSONObject para = new JSONObject();
        try {
            para.put("week", weekEdit.getText().toString().trim());
            JSONObject inTime = new JSONObject();
            inTime.put("stime", inStimeEdit.getText().toString().trim());
            inTime.put("etime", inEtimeEdit.getText().toString().trim());
            para.put("in_time", inTime);
            JSONObject outTime = new JSONObject();
            outTime.put("stime", outStimeEdit.getText().toString().trim());
            outTime.put("etime", outEtimeEdit.getText().toString().trim());
            para.put("out_time", outTime);
            para.put("qrcode_access_time", qrcodeTimeEdit.getText().toString().trim());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppGlobals session = AppGlobals.getInstance();
        new ApiRequest3(this).request("setPickupSettings", session.getTargetUrlBase(),
                "web-pickup/res/pickup_v2/set_pickup_settings", para, session.getAccessToken(), 1);
    }

    @Override
    public void onSuccess2(String apiName, String callbackKey, JSONObject extra, JSONArray result) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " result = " + result);
        if ("setPickupSettings".equals(apiName)) {
            Toast.makeText(this, "儲存成功", Toast.LENGTH_SHORT).show();
            // RESULT_OK is set only after a successful save. Leaving by the back chevron finishes
            // without it.
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onFailure(String apiName, String callbackKey, JSONObject result) {
        String message = result != null ? result.optString("message", getString(R.string.unkoown_error)) : getString(R.string.unkoown_error);
        // On failure the edited values stay in the fields. The toast shows the text after the
        // first colon.
        Toast.makeText(this, message.substring(message.indexOf(":") + 1), Toast.LENGTH_SHORT).show();
    }
}
