/*
 * Builds and sends one student leave for a single day. onCreate prefills the date from an extra or
 * with today, and the lessons from morning orders or a lesson list, then calls loadTypes. Its
 * reply fills the parallel typeNames and typeCodes lists behind the spinner. onSubmitClicked
 * checks the form and asks for the stored signature password when the preference enables it;
 * submit then sends the insert with the submit button disabled. Success sets RESULT_OK and
 * finishes, while any failure re-enables the button and shows the server message.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.app.AlertDialog;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.api.ApiRequest3;
import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.AccountManager;
import app.listener.ApiCallback;
import base.BaseActivity;
import user.UserInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Applies for a student's leave (parent, student or teacher). Extras: stdid, isNewView, and from a
 * push leave_date with leave_lesson (lesson roll call) or leave_absorders (morning roll call),
 * which prefill the form. The absence types come from selectoption/select; the leave is sent to
 * stdleave/insert. A parent who set a signature password in StdLeaveSettingActivity must enter it
 * first. RESULT_OK when the leave is saved.
 */
public class StdLeaveApplyActivity extends BaseActivity implements ApiCallback {

    private final String tag = getClass().getSimpleName();
    private AppGlobals session;
    private UserInfo userInfo;
    /**
     * 0 when the caller sends no stdid extra.
     */
    private int stdid;

    private EditText dateEdit;
    private EditText lessonEdit;
    private Spinner typeSpinner;
    private EditText reasonEdit;
    private TextView submitText;

    /**
     * Both lists are filled together from the same reply, so index i in each describes the same
     * option and matches the spinner position.
     */
    private final List<String> typeNames = new ArrayList<>();
    private final List<String> typeCodes = new ArrayList<>();
    /** true when the lessons came as morning roll-call orders (leave_absorders). */
    private boolean byAbsorder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_std_leave_apply);
        session = AppGlobals.getInstance();
        userInfo = AccountManager.getInstance(this).getCurrentUser();
        setupNavigationBar();

        dateEdit = findViewById(R.id.dateEdit);
        lessonEdit = findViewById(R.id.lessonEdit);
        typeSpinner = findViewById(R.id.typeSpinner);
        reasonEdit = findViewById(R.id.reasonEdit);
        submitText = findViewById(R.id.submitText);

        stdid = getIntent().getIntExtra("stdid", 0);
        String leaveDate = getIntent().getStringExtra("leave_date");
        String leaveLesson = getIntent().getStringExtra("leave_lesson");
        String leaveAbsorders = getIntent().getStringExtra("leave_absorders");
        // A null or empty leave_absorders means the field holds lessons, not morning orders; this
        // flag also picks the payload key in submit.
        byAbsorder = leaveAbsorders != null && !leaveAbsorders.isEmpty();
        dateEdit.setText(leaveDate != null && !leaveDate.isEmpty() ? leaveDate
                : new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN).format(new Date()));
        // Morning orders win over leave_lesson when both are present; with neither, the field
        // starts empty.
        lessonEdit.setText(byAbsorder ? leaveAbsorders : leaveLesson != null ? leaveLesson : "");
        submitText.setOnClickListener(v -> onSubmitClicked());
        // Until this reply arrives, typeCodes is empty and onSubmitClicked refuses to submit.
        loadTypes();
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null,
                -1, v -> finish()));
        navigationBar.setTitle("學生請假");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
        }
        ft.commit();
    }

    private void loadTypes() {
        JSONObject params = new JSONObject();
        try {
            params.put("method", "getoption");
            params.put("type", "abslib");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiRequest3(this).request("getoption", session.getTargetUrlBase(),
                "web-absent/service/oauth_data/selectoption/select", params, session.getAccessToken());
    }

    private void onSubmitClicked() {
        // submit reads typeCodes at the spinner position, which needs at least one loaded type; a
        // date that is blank after trimming is also rejected.
        if (dateEdit.getText().toString().trim().isEmpty() || typeCodes.isEmpty()) {
            Toast.makeText(this, "請填寫請假日期與假別", Toast.LENGTH_SHORT).show();
            return;
        }
        // Both password preferences come from the default SharedPreferences; with the switch off
        // the leave is sent at once.
        boolean passEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("STD_LEAVE_PASS_ENABLE", false);
        if (!passEnabled) {
            submit();
            return;
        }
        String passValue = PreferenceManager.getDefaultSharedPreferences(this).getString("STD_LEAVE_PASS_VALUE", "");
        EditText passEdit = new EditText(this);
        passEdit.setId(R.id.passEdit);
        // A number keyboard with masked input.
        passEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        new AlertDialog.Builder(this)
                .setTitle("請輸入家長簽章密碼")
                .setView(passEdit)
                .setPositiveButton(R.string.confirm, (d, w) -> {
                    // Needs an exact string match. On a mismatch only a toast shows, and the user
                    // must tap submit again.
                    if (passValue.equals(passEdit.getText().toString())) {
                        submit();
                    } else {
                        Toast.makeText(this, "密碼錯誤", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void submit() {
        JSONObject params = new JSONObject();
        try {
            params.put("stdid", stdid);
            // sdate and edate get the same value, so each leave covers one day.
            params.put("sdate", dateEdit.getText().toString().trim());
            params.put("edate", dateEdit.getText().toString().trim());
            // The lesson text is sent as absorders for morning roll-call orders and as lsn
            // otherwise.
            params.put(byAbsorder ? "absorders" : "lsn", lessonEdit.getText().toString().trim());
            // Takes the code at the spinner's position; typeCodes is non-empty here because
            // onSubmitClicked checked it.
            params.put("abslib", typeCodes.get(typeSpinner.getSelectedItemPosition()));
            params.put("reason", reasonEdit.getText().toString().trim());
            params.put("apply_idno", userInfo.getIdno());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Stays disabled until a reply comes back: success finishes the activity and onFailure
        // re-enables the button, so a second tap cannot send another insert meanwhile.
        submitText.setEnabled(false);
        new ApiRequest3(this).request("insertStdLeave", session.getTargetUrlBase(),
                "web-absent/service/oauth_data/stdleave/insert", params, session.getAccessToken());
    }

    @Override
    public void onSuccess2(String apiName, String callbackKey, JSONObject extra, JSONArray result) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " result = " + result);
        switch (apiName) {
            case "getoption":
                // Both lists are cleared first so that a repeated reply does not append
                // duplicates.
                typeNames.clear();
                typeCodes.clear();
                for (int i = 0; i < result.length(); i++) {
                    // getJSONObject throws JSONException for a non-object entry, which onSuccess2
                    // declares and passes on.
                    JSONObject option = result.getJSONObject(i);
                    typeNames.add(option.optString("name"));
                    typeCodes.add(option.optString("value"));
                }
                typeSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, typeNames));
                break;
            case "insertStdLeave":
                Toast.makeText(this, "請假送出成功", Toast.LENGTH_SHORT).show();
                // RESULT_OK lets AbsentStdMainActivity reload its list on return.
                setResult(RESULT_OK);
                finish();
                break;
        }
    }

    @Override
    public void onFailure(String apiName, String callbackKey, JSONObject result) {
        // Re-enabled on any failure, including a failed type load while the button is already
        // enabled.
        submitText.setEnabled(true);
        String message = result != null ? result.optString("message", getString(R.string.unkoown_error)) : getString(R.string.unkoown_error);
        Toast.makeText(this, message.substring(message.indexOf(":") + 1), Toast.LENGTH_SHORT).show();
    }
}
