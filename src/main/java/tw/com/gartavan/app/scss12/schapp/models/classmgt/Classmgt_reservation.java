/*
 * Lets a teacher book a classroom for one date and time span. onCreate sets the date to today and
 * requests the room list; onResultArray then fills the spinner with the rooms of type "1".
 * Submitting runs checkSpan, which validates the form and asks the ischeck endpoint for bookings
 * in the span. Only an empty answer leads to insertReservation, which resends the same parameters
 * plus the title, extension, creator and a check of "0". The insert's reply opens the reservation
 * list and closes this screen, and every reply is dispatched in onResultArray on its request key.
 */
package tw.com.gartavan.app.scss12.schapp.models.classmgt;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.api.ClassmgtApi;
import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.AccountManager;
import app.date.DateTools;
import app.listener.UploadResultListener;
import base.BaseActivity;
import user.UserInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 我要預約: books a room (lsnsub2 rooms of type "1") for a date and a time span. The span is first
 * checked against existing bookings (classmgt_scadat_ischeck/select); when it is free the booking
 * is stored with classmgt_scadat/insert and the overview list opens again.
 */
public class Classmgt_reservation extends BaseActivity implements UploadResultListener {
    private final String tag = getClass().getSimpleName();
    private AppGlobals appGlobals;
    /**
     * The current user; it supplies the db schema, the teacher id and the name sent with a
     * booking.
     */
    private UserInfo schoolInfo;
    private Spinner roomSpinner;
    private TextView dateText;
    private EditText stimeEdit;
    private EditText etimeEdit;
    private EditText titleEdit;
    private EditText extnEdit;
    /**
     * Eight characters, which pickDate reads as a four-digit year, a two-digit month and a
     * two-digit day.
     */
    private String scadatDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_classmgt_reservation);
        appGlobals = AppGlobals.getInstance();
        schoolInfo = AccountManager.getInstance(this).getCurrentUser();
        // Today is the default date until the picker changes it.
        scadatDate = DateTools.currentTimestamp(8);

        setupNavigationBar();
        roomSpinner = findViewById(R.id.roomSpinner);
        dateText = findViewById(R.id.dateText);
        stimeEdit = findViewById(R.id.stimeEdit);
        etimeEdit = findViewById(R.id.etimeEdit);
        titleEdit = findViewById(R.id.titleEdit);
        extnEdit = findViewById(R.id.extnEdit);
        dateText.setText(DateTools.formatDateString(scadatDate));
        dateText.setOnClickListener(v -> pickDate());
        findViewById(R.id.submitBtn).setOnClickListener(v -> checkSpan());

        // The room list is requested once. Until it arrives the spinner has no selection, and
        // checkSpan refuses to submit.
        new ClassmgtApi(this).getLsnsub(appGlobals.getTargetUrlBase(), new JSONObject(), appGlobals.getAccessToken());
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null,
                -1, v -> finish()));
        navigationBar.setTitle(getString(R.string.classmgt_title_list));

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
        }
        ft.commit();
    }

    private void pickDate() {
        int y = Integer.parseInt(scadatDate.substring(0, 4));
        // DatePickerDialog counts months from 0, so the stored month is lowered by one: "05" opens
        // the dialog at 4, which is May.
        int m = Integer.parseInt(scadatDate.substring(4, 6)) - 1;
        int d = Integer.parseInt(scadatDate.substring(6, 8));
        new DatePickerDialog(this, (picker, year, month, day) -> {
            // The picker hands back its zero-based month. scadatDate and the label are updated
            // together, so the next pickDate opens on this date.
            scadatDate = DateTools.formatYmd(year, month, day);
            dateText.setText(DateTools.formatDateString(scadatDate));
        }, y, m, d).show();
    }

    /**
     * Both the availability check and the insert use this, so they send the same room, date and
     * span.
     */
    private JSONObject buildParams() throws JSONException {
        JSONObject params = new JSONObject();
        params.put("dbschema", schoolInfo.getDbSchema());
        // With no rooms loaded the room name is sent as an empty string; checkSpan blocks that
        // case before calling here.
        params.put("preclassname", roomSpinner.getSelectedItem() != null ? roomSpinner.getSelectedItem().toString() : "");
        params.put("scadat_date", scadatDate);
        params.put("stime", clock(stimeEdit.getText().toString().trim()));
        params.put("etime", clock(etimeEdit.getText().toString().trim()));
        return params;
    }

    /** HHmm as typed, stored as the bookings' HH:mm. */
    private static String clock(String hhmm) {
        // Any other length passes through unchanged, but checkSpan only lets exactly four digits
        // reach this point.
        return hhmm.length() == 4 ? hhmm.substring(0, 2) + ":" + hhmm.substring(2) : hhmm;
    }

    private void checkSpan() {
        // Times are HHmm; the end must come after the start.
        String stime = stimeEdit.getText().toString().trim();
        String etime = etimeEdit.getText().toString().trim();
        // Four-digit strings compare in time order. "0900" before "1030" passes, while a later or
        // equal start is rejected. The title is required; the extension is not.
        if (roomSpinner.getSelectedItem() == null || !stime.matches("\\d{4}") || !etime.matches("\\d{4}")
                || stime.compareTo(etime) >= 0 || titleEdit.getText().toString().trim().isEmpty()) {
            Toast.makeText(this, "請填寫場地、時間（HHmm）與事由", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // "ischeck" is the key on which onResultArray decides whether to go on to the insert.
            new ClassmgtApi(this).queryClassmgtScadatIscheck("ischeck", appGlobals.getTargetUrlBase(), buildParams(), appGlobals.getAccessToken());
        } catch (JSONException e) {
            AppLog.error(tag, "checkSpan", e);
        }
    }

    private void insertReservation() {
        try {
            JSONObject params = buildParams();
            params.put("title", titleEdit.getText().toString().trim());
            params.put("schextn", extnEdit.getText().toString().trim());
            params.put("creator", schoolInfo.getTeacherId());
            params.put("name", schoolInfo.getName());
            // A check of "0" stores the booking as pending; ClassmgtNewActivity shows any value
            // other than 1 or 2 as 待審核.
            params.put("check", "0");
            new ClassmgtApi(this).insertClassmgtScadat(appGlobals.getTargetUrlBase(), params, appGlobals.getAccessToken());
        } catch (JSONException e) {
            AppLog.error(tag, "insertReservation", e);
        }
    }

    @Override
    public void onResult(JSONObject jsonObject, String url) {
        // This only logs, because every reply this screen acts on arrives as an array in
        // onResultArray.
        AppLog.debug(tag, "api = " + url + " ==== webapi_para = " + jsonObject);
    }

    @Override
    public void onResultArray(JSONArray jsonArray, String url, JSONObject para) throws JSONException {
        AppLog.debug(tag, "api = " + url + " ==== webapi_para = " + jsonArray);
        switch (url) {
            case "lsnsub":
                ArrayList<String> rooms = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject room = jsonArray.getJSONObject(i);
                    // Only entries of type "1" become spinner choices; all other lsnsub entries
                    // are skipped.
                    if ("1".equals(room.optString("type"))) rooms.add(room.optString("classroom"));
                }
                roomSpinner.setAdapter(new ArrayAdapter<>(this, R.layout.spinnertextview, rooms));
                break;
            case "ischeck":
                // Any returned row means the span is taken, and nothing is inserted. An empty
                // array is the only path to insertReservation.
                if (jsonArray.length() > 0) {
                    Toast.makeText(this, "此時段已有預約", Toast.LENGTH_SHORT).show();
                } else {
                    insertReservation();
                }
                break;
            case "classmgt_scadat":
                Toast.makeText(this, "預約成功", Toast.LENGTH_SHORT).show();
                // The list screen starts before finish, so the user lands on it. RESULT_OK tells a
                // caller that started this screen for a result that a booking was made.
                startActivity(new Intent(this, ClassmgtActivity_list.class));
                setResult(RESULT_OK);
                finish();
                break;
        }
    }
}
