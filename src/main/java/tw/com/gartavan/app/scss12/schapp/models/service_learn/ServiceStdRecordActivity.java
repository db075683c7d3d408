/*
 * Shows one student's service-learning hours and scores for each of six terms, followed by the
 * score cap. onCreate reads the stdid extra and looks the student up in StudentRepository. If
 * found, it shows seat number and name and requests getClsRecord for the whole class through
 * WebSocketManager. The class rows come back to onResultArray, which picks the row whose stdid
 * matches and lays it out with showRecord. Errors come to onResult, and any path that has nothing
 * to show ends in a notice dialog.
 */
package tw.com.gartavan.app.scss12.schapp.models.service_learn;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.api.WebSocketManager;

import app.core.AppGlobals;
import app.core.AppLog;

import app.core2.StudentRepository;

import app.listener.UploadResultListener;

import base.BaseActivity;

import user.StudentInfo;

import util.ServiceLearnUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.Modeltop;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 一位學生（extra stdid）七至九年級各學期的服務學習時數與分數，取自該生班級的 getClsRecord。
 */
public class ServiceStdRecordActivity extends BaseActivity implements UploadResultListener {
    /**
     * Each pair is the label shown and the suffix of the hour and score fields; {"七上","7_p"} reads
     * hour7_p and score7_p. The array order is the display order.
     */
    private static final String[][] TERMS = {
            {"七上", "7_p"}, {"七下", "7_n"}, {"八上", "8_p"}, {"八下", "8_n"}, {"九上", "9_p"}, {"九下", "9_n"}};

    private AppGlobals sessionManager;
    private String stdId;
    private AlleTextView nameText;
    private LinearLayout recordLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_std_record);
        AppGlobals.getInstance().pushActivity(this);
        sessionManager = AppGlobals.getInstance();
        // The extra is read as an int and turned into text; a missing extra gives "0", and that
        // text must equal the stdid text in the answer.
        stdId = String.valueOf(getIntent().getIntExtra("stdid", 0));
        nameText = findViewById(R.id.tv_stdname);
        recordLayout = findViewById(R.id.linear_records);
        setupModeTop();

        StudentInfo student = StudentRepository.getInstance(this).getStudent(stdId);
        // An unknown student stops here, so no request is sent and only the bar and the dialog
        // appear.
        if (student == null) {
            showMessage("找不到學生資料");
            return;
        }
        nameText.setText(String.format("%s號 %s", student.getSeatNo(), student.getName()));
        requestRecords(student.getClassId());
    }

    private void setupModeTop() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, Modeltop.newInstance("服務學習", 0));
        } else {
            transaction.replace(R.id.modeltopLayout, Modeltop.newInstance("服務學習", 0));
        }
        // commitAllowingStateLoss lets the commit go through even after the activity state has
        // been saved.
        transaction.commitAllowingStateLoss();
    }

    private void requestRecords(String classId) {
        JSONObject param = new JSONObject();
        try {
            param.put("method", "getClsRecord");
            param.put("classid", classId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        new WebSocketManager(this).callApi("getClsRecord", sessionManager.getTargetUrlBase(), param, sessionManager.getAccessToken());
    }

    private void showRecord(JSONObject item) {
        // Cleared first so that a repeated answer replaces the rows instead of adding to them.
        recordLayout.removeAllViews();
        for (String[] term : TERMS) {
            // A missing field shows as "0"; hours go through ServiceLearnUtils.formatHours, while
            // scores are shown as sent.
            String hours = item.optString("hour" + term[1], "0");
            String score = item.optString("score" + term[1], "0");
            addRow(String.format("%s　時數 %s　分數 %s", term[0], ServiceLearnUtils.formatHours(hours), score));
        }
        addRow("分數上限 " + item.optString("maxscore", "0"));
    }

    private void addRow(String text) {
        AlleTextView row = new AlleTextView(this);
        row.setText(text);
        int pad = getResources().getDimensionPixelSize(R.dimen.margin_half);
        row.setPadding(pad, pad, pad, pad);
        recordLayout.addView(row);
    }

    private void showMessage(String message) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.notice)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    @Override
    public void onResult(JSONObject para, String apiName) {
        // Only the text after the first colon is shown; with no colon the whole text is kept.
        String message = para.has("message") ? para.optString("message") : getString(R.string.unkoown_error);
        showMessage(message.substring(message.indexOf(":") + 1));
    }

    @Override
    public void onResultArray(JSONArray para, String apiName, JSONObject extra) {
        AppLog.debug(tag, "ApiName = " + apiName + ", para = " + para);
        for (int i = 0; i < para.length(); i++) {
            JSONObject item = para.optJSONObject(i);
            // Ids are compared as text, so "12" does not match "012".
            if (item != null && stdId.equals(item.optString("stdid"))) {
                showRecord(item);
                return;
            }
        }
        // Reached when the array is empty or when no row carries this student's id.
        showMessage("查無服務學習紀錄");
    }
}
