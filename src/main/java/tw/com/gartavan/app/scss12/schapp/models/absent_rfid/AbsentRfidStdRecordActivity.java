/*
 * Shows one student's RFID school arrival and departure records for a month as a list, under a
 * header row of column labels. onCreate picks the student by the signed-in user's role: a "sch"
 * user gets the student and month from the intent's "data" JSON, a "std" user uses its own student
 * id, and any other role first calls the getParrel API and takes the first returned id. Each path
 * builds searchKey, and then loadAbsentRecords sends month and searchKey. Replies come back
 * through onResultArray, which dispatches on the API name to onStudentFound or showRecords. The
 * records list is shared state read by StudentRecordAdapter, and the loading dialog shown by the
 * request methods is dismissed when a reply is handled.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent_rfid;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.api.ParrelApi;
import app.api.AbsentRecordApi;

import app.core.AppLog;
import app.core.AppGlobals;

import app.core2.AccountManager;
import app.core2.StudentRepository;
import app.core2.TeacherClassStore;

import app.date.DateTools;

import app.listener.UploadResultListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import user.StudentInfo;
import user.UserInfo;

import base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class AbsentRfidStdRecordActivity extends BaseActivity implements UploadResultListener {
    /**
     * Simple class name, the text after the last dot of the full name, used as the log tag in the
     * result callbacks.
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private AppGlobals session;
    private UserInfo userInfo;
    private ProgressDialog loadingDialog;
    private LinearLayout addButton;
    private AlleTextView noDataText;
    private ListView listView;
    // year + class number + seat number of the student
    private String searchKey;
    /**
     * Holds the JSONObject rows of the latest reply. showRecords swaps in a new list, and the
     * adapter reads this field on every call, so it shows the current list.
     */
    List records = new ArrayList<>();
    private final Calendar calendar = Calendar.getInstance();
    /**
     * Only a starting value: onCreate overwrites it with the calendar's month in yyyyMM form, and
     * for a "sch" user it is replaced again with the first six characters of the passed date.
     */
    private String month = DateTools.currentTimestamp(6);
    private AlleTextView dateText;

    /**
     * Puts a navigation bar with a back chevron and the given title into the top container. It
     * adds the bar when the container is empty and replaces the existing fragment otherwise, so
     * repeated calls leave a single bar. commitAllowingStateLoss lets the commit go through
     * instead of throwing when the activity state has already been saved.
     */
    private void showTitle(String title) {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null,
                null, -1, v -> onBackClick(v)));
        navigationBar.setTitle(title);
        FragmentManager childFragmentManager = this.getSupportFragmentManager();
        FragmentTransaction beginTransaction = childFragmentManager.beginTransaction();
        if (childFragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            beginTransaction.add(R.id.modeltopLayout, navigationBar);
            beginTransaction.commitAllowingStateLoss();
        } else {
            beginTransaction.replace(R.id.modeltopLayout, navigationBar);
            beginTransaction.commitAllowingStateLoss();
        }
    }


    /**
     * Handles the getParrel reply. An empty array only dismisses the loading dialog, so the screen
     * keeps its empty list. Otherwise only the first element's "id" is used to look the student up
     * locally, and an unknown id shows an error whose confirm button closes the screen.
     */
    private void onStudentFound(JSONArray jsonArray) throws JSONException {
        if (jsonArray.length() < 1) {
            loadingDialog.dismiss();
            return;
        }


        JSONObject jsonObject = jsonArray.getJSONObject(0);
        int userId = jsonObject.getInt("id");
        StudentInfo studentInfo = StudentRepository.getInstance(this).getStudent(userId);
        if (studentInfo == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.error)
                    .setMessage("找不到對應的學生資料")
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            goBack();
                        }
                    }).show();
            return;
        }
        // Same key layout as in onCreate: year, then class number, then seat number, joined as
        // plain strings. For example, year "110", class "03" and seat "15" give "1100315".
        searchKey = studentInfo.getYear().concat(studentInfo.getClassNo().concat(studentInfo.getSeatNo()));
        // The class name lookup can fail. Catching it here leaves the title unset but still lets
        // the records load.
        try {
            String nameStr = TeacherClassStore.getInstance(this).findFirstByClassId(studentInfo.getYear() + studentInfo.getClassNo()).getClassName() + " " + studentInfo.getName();
            showTitle(nameStr);
        } catch (Exception e) {
            e.printStackTrace();
        }


        loadAbsentRecords();


    }

    /**
     * Replaces the shared record list with the reply's objects and attaches a fresh adapter. The
     * no-data text is shown only for an empty array, and the header row stays visible either way
     * because it belongs to the list view.
     */
    private void showRecords(JSONArray jsonArray) throws JSONException {
        records = new ArrayList<>();
        loadingDialog.dismiss();

        if (jsonArray.length() > 0) {
            noDataText.setVisibility(View.GONE);
        } else {
            noDataText.setVisibility(View.VISIBLE);
        }


        for (int i = 0; i < jsonArray.length(); i++) {
            records.add(jsonArray.getJSONObject(i));
        }
        StudentRecordAdapter adapter = new StudentRecordAdapter(this);


        listView.setAdapter(adapter);
    }

    private void onEmptyAction() {

    }


    private void onBackClick(View v) {
        goBack();
    }


    /**
     * The header row reuses the record item layout so its columns line up with the data rows,
     * filled with label strings instead of values. It is added before any adapter is set, which
     * older Android releases require for header views.
     */
    private void initViews() {
        listView = findViewById(R.id.listview);
        noDataText = findViewById(R.id.noData);
        dateText = findViewById(R.id.date);
        addButton = findViewById(R.id.addbtn);
        View inflate = LayoutInflater.from(this).inflate(R.layout.models_absent_rfid_std_record_item, null);
        ((AlleTextView) inflate.findViewById(R.id.date)).setText(R.string.absent_date);
        ((AlleTextView) inflate.findViewById(R.id.stime)).setText(R.string.absent_go_to_school);
        ((AlleTextView) inflate.findViewById(R.id.etime)).setText(R.string.absent_out_of_school);
        ((AlleTextView) inflate.findViewById(R.id.status)).setText(R.string.absent_status);
        // Same green as the odd data rows in getView.
        inflate.setBackgroundColor(Color.parseColor("#D5EED7"));
        listView.addHeaderView(inflate);
    }

    private void bindListeners() {
        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onEmptyAction();
            }
        });

    }


    /**
     * Object-shaped replies are only logged. Dismissing the dialog here keeps it from staying up
     * when a request answers with an object instead of an array.
     */
    @Override
    public void onResult(JSONObject jsonObject, String apiNmae) {
        AppLog.debug(className, "ApiName = " + apiNmae + " para = " + jsonObject);
        loadingDialog.dismiss();
    }

    /**
     * Sends an empty parameter object. The reply arrives in onResultArray under "getParrel".
     */
    protected void requestSchoolData() {
        loadingDialog.show();
        JSONObject params = new JSONObject();

        try {
            ParrelApi api = new ParrelApi(this);
            api.getParrel(session.getTargetUrlBase(), params, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for the records of month for the student in searchKey, so both must be set first. The
     * reply arrives in onResultArray under "rfid_attend_student", where showRecords dismisses the
     * dialog. A failure while building the request is only printed, and the dialog stays shown.
     */
    protected void loadAbsentRecords() {
        loadingDialog.show();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("month", month);
            jsonObject.put("search", searchKey);
            AbsentRecordApi api = new AbsentRecordApi(this);
            api.loadRecords(session.getTargetUrlBase(), jsonObject, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public void onResultArray(JSONArray jsonArray, String apiNmae, JSONObject para) throws JSONException {
        AppLog.debug(className, "ApiName = " + apiNmae + " para = " + jsonArray);
        // Any other API name is ignored, which also leaves the loading dialog up.
        switch (apiNmae) {
            case "rfid_attend_student":
                showRecords(jsonArray);
                break;
            case "getParrel":
                onStudentFound(jsonArray);
                break;
        }
    }

    public void goBack() {
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppGlobals.getInstance().pushActivity(this);
        this.setContentView(R.layout.models_absent_rfid_std_record);
        session = AppGlobals.getInstance();
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(this.getString(R.string.loading));
        loadingDialog.show();
        userInfo = AccountManager.getInstance(this).getCurrentUser();
        initViews();
        bindListeners();
        // The default month is the current one from calendar: month gets the yyyyMM form for
        // requests and dateText gets the yyyy-MM form for display.
        Date time = calendar.getTime();
        DateFormat dateFormat = new SimpleDateFormat("yyyyMM", Locale.TAIWAN);
        DateFormat fmt = new SimpleDateFormat("yyyy-MM", Locale.TAIWAN);
        month = dateFormat.format(time);
        dateText.setText(fmt.format(time));
        StudentInfo studentInfo = null;
        switch (userInfo.getRole()) {
            case "sch":
                Bundle bundle = this.getIntent().getExtras();
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(bundle.getString("data"));
                    String nameStr = jsonObject.getString("classname") + " " + jsonObject.getString("name");
                    String schoolDateStr = jsonObject.getString("date");

                    // The passed date must have at least six characters. Its first six become
                    // month, and characters 0 to 3 and 4 to 5 are joined with a hyphen for
                    // display. A missing JSON key ends this branch in the catch, with no title and
                    // no request.
                    searchKey = jsonObject.getString("year").concat(jsonObject.getString("classno").concat(jsonObject.getString("no")));
                    month = schoolDateStr.substring(0, 6);
                    dateText.setText(String.format("%s-%s", schoolDateStr.substring(0, 4), schoolDateStr.substring(4, 6)));
                    showTitle(nameStr);
                    loadAbsentRecords();

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
            case "std":

                studentInfo = StudentRepository.getInstance(this).getStudent(userInfo.getStudentId());
                if (studentInfo == null) {
                    // Dismissed before the error dialog appears so the loading spinner does not
                    // stay over it.
                    loadingDialog.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.error)
                            .setMessage("找不到對應的學生資料")
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    goBack();
                                }
                            }).show();
                    return;
                }
                searchKey = studentInfo.getYear().concat(studentInfo.getClassNo().concat(studentInfo.getSeatNo()));
                String mainTitle = TeacherClassStore.getInstance(this).findFirstByClassId(studentInfo.getYear() + studentInfo.getClassNo()).getClassName() + " " + studentInfo.getName();
                showTitle(mainTitle);
                loadAbsentRecords();
                break;
            // Any other role has no student yet, so the student is found through the getParrel
            // reply handled by onStudentFound.
            default:
                requestSchoolData();
        }
    }

    /**
     * Builds one row per JSONObject in records. Positions here start at the first record, because
     * the list view accounts for the header row itself.
     */
    public class StudentRecordAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        public StudentRecordAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Reuses the holder stored in the view's tag, so recycled rows skip the findViewById
            // calls.
            RecordViewHolder holder = null;
            if (convertView == null) {
                holder = new RecordViewHolder();
                convertView = inflater.inflate(R.layout.models_absent_rfid_std_record_item, parent, false);
                holder.dateView = convertView.findViewById(R.id.date);
                holder.stimeView = convertView.findViewById(R.id.stime);
                holder.etimeView = convertView.findViewById(R.id.etime);
                holder.statusView = convertView.findViewById(R.id.status);


                convertView.setTag(holder);
            } else {
                holder = (RecordViewHolder) convertView.getTag();
            }
            JSONObject jsonObject = (JSONObject) records.get(position);

            try {
                String dateStr = jsonObject.getString("date");
                String dayOfWeek = DateTools.formatDate(dateStr, "(E)");
                // A missing sign-in or sign-out time shows the not-tagged text. Only real times
                // are passed to formatByStyle below, because the placeholder is compared by value
                // before formatting.
                String sign1Time = jsonObject.has("sign1_time") ? jsonObject.getString("sign1_time") : getString(R.string.absent_not_tag);
                String sign2Time = jsonObject.has("sign2_time") ? jsonObject.getString("sign2_time") : getString(R.string.absent_not_tag);
                String statusStr = "";


                // Late and early flags count only when their value reads "1". If both are set, the
                // status shows the late text followed by the early text. Each branch sets a color
                // in both cases, since a recycled view would otherwise keep the red from an
                // earlier row.
                if (jsonObject.has("sign1_late") && "1".equals(jsonObject.getString("sign1_late"))) {
                    statusStr += getString(R.string.absent_late);
                    holder.stimeView.setTextColor(Color.parseColor("#FF0000"));
                } else {
                    holder.stimeView.setTextColor(Color.parseColor("#000000"));
                }

                if (jsonObject.has("sign2_early") && "1".equals(jsonObject.getString("sign2_early"))) {
                    statusStr += getString(R.string.absent_early);

                    holder.etimeView.setTextColor(Color.parseColor("#FF0000"));
                } else {
                    holder.etimeView.setTextColor(Color.parseColor("#000000"));
                }
                if (!getString(R.string.absent_not_tag).equals(sign1Time)) {
                    sign1Time = DateTools.formatByStyle(sign1Time, false, "4");
                }
                if (!getString(R.string.absent_not_tag).equals(sign2Time)) {
                    sign2Time = DateTools.formatByStyle(sign2Time, false, "4");
                }
                holder.dateView.setText(String.format("%s%s", dateStr, dayOfWeek));
                holder.stimeView.setText(sign1Time);
                holder.etimeView.setText(sign2Time);
                holder.statusView.setText(statusStr);
                holder.statusView.setTextColor(Color.parseColor("#FF0000"));
                // Alternates white on even positions and green on odd ones, so the first record
                // after the header is white.
                if (position % 2 == 1) {
                    convertView.setBackgroundColor(Color.parseColor("#D5EED7"));
                } else {
                    convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;
        }

        public final class RecordViewHolder {
            AlleTextView dateView;
            AlleTextView stimeView;
            AlleTextView etimeView;
            AlleTextView statusView;
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of back is handled here; it finishes the activity and consumes the
        // event. Held-key repeats and other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            this.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
