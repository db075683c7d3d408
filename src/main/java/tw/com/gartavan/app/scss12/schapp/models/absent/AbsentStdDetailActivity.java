/*
 * Shows one student's absence records for a semester. onCreate builds the adapter and a loading
 * dialog, then initPage reads the current user, binds views, parses the "data" intent extra into
 * requestData, fills the header and sends one request chosen by role. The reply reaches
 * onSuccess2, which hands the array to loadRecords; that filters rows into dataList, which the
 * inner adapter reads to draw each row. requestData is shared state: it is filled from the intent,
 * gets "method" (and for some roles "stdid") added before sending, and is read again when
 * filtering the reply.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.listener.ApiCallback;
import app.listener.UploadResultListener;

import app.api.ApiRequest3;

import app.core.AppLog;
import app.core.AppGlobals;

import java.util.ArrayList;

import user.ClassInfo;
import user.StudentInfo;
import user.UserInfo;

import base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.date.DateTools;

import auth.AuthHelper;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import app.core2.AccountManager;
import app.core2.StudentRepository;
import app.core2.TeacherClassStore;

public class AbsentStdDetailActivity extends BaseActivity implements ApiCallback, UploadResultListener {

    /**
     * Simple class name used as the log tag, e.g. "a.b.AbsentStdDetailActivity" gives
     * "AbsentStdDetailActivity".
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private AppGlobals session;
    private UserInfo user;
    /**
     * Rows kept for display; the adapter reads it by position, and loadRecords only appends to it.
     */
    private final ArrayList dataList = new ArrayList();
    private JSONObject requestData;
    private ProgressDialog loadingDialog;

    private AlleTextView nameText, classText, numberText, seyearText, sesemText, noDataText;

    private ListView listView;
    /**
     * Student id taken from the intent's "stdid"; only the "sch" header lookup uses it, and it
     * stays 0 when the key is missing.
     */
    private int stdId = 0;
    private AbsentStdAdapter adapter;

    private void onBackClick(View v) {
        goBack();
    }

    /**
     * The three role branches differ only in which id picks the student: "sch" uses stdId from the
     * intent, "par" and "std" use the logged-in user's student id. Any other role, or no student
     * found, leaves the header untouched.
     */
    private void showHeaderInfo() {
        String no = "", cls = "";
        if (user.getRole().equals("sch")) {
            StudentInfo student = StudentRepository.getInstance(this)
                    .getStudent(stdId);
            if (student != null) {
                // Seat number plus the 號 suffix, e.g. seat 7 gives "7號".
                no = String.format("%s號", student.getSeatNo());
                // The class key is grade followed by class code, e.g. "3" and "05" give "305";
                // when no class matches, classText keeps its layout text.
                String code = student.getGrade().concat(student.getClassCode());
                ClassInfo ci = TeacherClassStore.getInstance(this)
                        .findByClassId(code);
                if (ci != null) {
                    cls = ci.getClassName();
                    classText.setText(cls);
                }
                numberText.setText(no);
                nameText.setText(student.getName());
            }
        }
        else if (user.getRole().equals("par")) {
            StudentInfo student = StudentRepository.getInstance(this)
                    .getStudent(user.getStudentId());
            if (student != null) {
                no = String.format("%s號", student.getSeatNo());
                String code = student.getGrade().concat(student.getClassCode());
                ClassInfo ci = TeacherClassStore.getInstance(this)
                        .findByClassId(code);
                if (ci != null) {
                    cls = ci.getClassName();
                    classText.setText(cls);
                }
                numberText.setText(no);
                nameText.setText(student.getName());
            }
        }
        else if (user.getRole().equals("std")) {
            StudentInfo student = StudentRepository.getInstance(this)
                    .getStudent(user.getStudentId());
            if (student != null) {
                no = String.format("%s號", student.getSeatNo());
                String code = student.getGrade().concat(student.getClassCode());
                ClassInfo ci = TeacherClassStore.getInstance(this)
                        .findByClassId(code);
                if (ci != null) {
                    cls = ci.getClassName();
                    classText.setText(cls);
                }
                numberText.setText(no);
                nameText.setText(student.getName());
            }
        }
    }

    /**
     * Keeps every row when the request had isHeader true (optBoolean gives false if the key is
     * absent); otherwise keeps only rows whose "abslib" equals the chosen absence type.
     */
    private void loadRecords(JSONArray out) throws JSONException {
        boolean isHeader = requestData.optBoolean("isHeader");
        for (int i = 0; i < out.length(); i++) {
            JSONObject rst = null;
            try {
                rst = out.getJSONObject(i);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            if (isHeader) {
                dataList.add(rst);
            }
            else {
                // The "sch" role takes the type from "key" instead of "libno"; optString gives ""
                // if it is missing, so then only rows with no or empty "abslib" match.
                String libno = requestData.has("libno") ? requestData.getString("libno") : "";
                if (user.getRole().equals("sch")) libno = requestData.optString("key");
                String absLib = rst.has("abslib") ? rst.getString("abslib") : "";
                if (libno.equals(absLib)) dataList.add(rst);
            }
        }
        AppLog.debug(tag, "dataList = " + dataList);
        // The no-data label is shown only when nothing passed the filter.
        if (dataList.size() > 0) {
            noDataText.setVisibility(View.GONE);
        }
        else {
            noDataText.setVisibility(View.VISIBLE);
        }
        // The adapter is attached here rather than in onCreate, so the list stays empty until a
        // reply arrives.
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

    }

    /**
     * Must run after setContentView, and before readIntent, which writes into seyearText and
     * sesemText.
     */
    private void bindViews() {
        listView = (ListView) findViewById(R.id.listview);
        nameText = (AlleTextView) findViewById(R.id.nameText);
        classText = (AlleTextView) findViewById(R.id.clsText);
        numberText = (AlleTextView) findViewById(R.id.noText);
        seyearText = (AlleTextView) findViewById(R.id.seyearText);
        sesemText = (AlleTextView) findViewById(R.id.sesemText);
        noDataText = (AlleTextView) findViewById(R.id.nodata);
    }

    private void initExtras() {

    }

    /**
     * Adds the bar when the container is empty and replaces the existing one otherwise;
     * commitAllowingStateLoss lets the commit go through even after state has been saved.
     */
    private void setupNavigation() {
        NavigationBar bar = NavigationBar.newInstance();
        bar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, -1, v -> onBackClick(v)));
        bar.setTitle("學生出缺席");
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, bar);
            ft.commitAllowingStateLoss();
        }
        else {
            ft.replace(R.id.modeltopLayout, bar);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * If parsing fails, requestData stays null and the year and semester labels are left unset.
     */
    private void readIntent() {
        String data = getIntent().getStringExtra("data");
        String seyear = "";
        String sesem = "";
        try {
            requestData = new JSONObject(data);

            seyear = requestData.optString("seyear");
            sesem = requestData.optString("sesem");
            stdId = requestData.optInt("stdid");
            // Wraps the raw values for display, e.g. "112" and "1" give " 112 學年度" and " 第 1 學期".
            seyear = String.format(" %s 學年度", seyear);
            sesem = String.format(" 第 %s 學期", sesem);
            seyearText.setText(seyear);
            sesemText.setText(sesem);

        }
        catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Order matters: views before readIntent, readIntent before showHeaderInfo, which needs stdId,
     * and before the request, which sends requestData.
     */
    private void initPage() {
        session = AppGlobals.getInstance();
        user = AccountManager.getInstance(this)
                .getCurrentUser();
        bindViews();
        readIntent();
        setupNavigation();
        initExtras();
        showHeaderInfo();
        // The "sch" role sends requestData's stdid as read from the intent; every other role goes
        // through requestSemesterDetail, which replaces it.
        if (user.getRole().equals("sch")) requestSmsCalc();
        else requestSemesterDetail();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppGlobals.getInstance().pushActivity(this);
        this.setContentView(R.layout.models_absent_std_detail);
        // Created before initPage so loadRecords always has an adapter to attach.
        adapter = new AbsentStdAdapter(this);
        // Dismissed in onFailure or when a matched reply has been loaded.
        loadingDialog = ProgressDialog.show(this, "", getString(R.string.loading));
        initPage();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handle the back button
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            goBack();
            return true;
        }
        else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onFailure(String ApiName, String returnCode, JSONObject para) {
        AppLog.debug(tag, "ApiName = " + ApiName + " returnCode = " + returnCode + " para = " + para);
        // On failure only the dialog is closed; the list and no-data label keep their state.
        loadingDialog.dismiss();
    }

    @Override
    public void onResult(JSONObject para, String extra) {

    }

    public void requestSemesterDetail() {
        try {
            // Adds the method name to the intent data itself, so everything from the intent is
            // sent along.
            requestData.put("method", "getCalcDetail");
            int stdId = 0;
            // This local stdId shadows the field; "par" and "std" send the user's own student id,
            // any other role sends 0. A non-numeric id throws, the catch below takes it, and no
            // request is sent.
            if (user.getRole().equals("par")) stdId = Integer.parseInt(user.getStudentId());
            else if (user.getRole().equals("std")) stdId = Integer.parseInt(user.getStudentId());
            requestData.put("stdid", stdId);
            ApiRequest3 request = new ApiRequest3(this);
            String apiName = "getSemesterStdDetail";
            String method = "select";
            String classPath = "/smscalc";
            // Posts to the base URL plus "web-absent/service/oauth_data/smscalc/select"; apiName
            // is what onSuccess2 switches on.
            request.request(apiName, session.getTargetUrlBase(), "web-absent/service/oauth_data" + classPath + "/" + method,
                    requestData, session.getAccessToken()
            );
        }
        catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    protected void requestSmsCalc() {
        try {
            // Same endpoint as requestSemesterDetail, but only "method" is added, and the api name
            // "getsmscalc" tags the reply.
            requestData.put("method", "getCalcDetail");
            ApiRequest3 request = new ApiRequest3(this);
            String apiName = "getsmscalc";
            String method = "select";
            String classPath = "/smscalc";
            request.request(apiName, session.getTargetUrlBase(), "web-absent/service/oauth_data" + classPath + "/" + method,
                    requestData, session.getAccessToken()
            );
        }
        catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    @Override
    public void onResultArray(JSONArray para, String extra, JSONObject requst) {
        AppLog.debug(tag, "ApiName = " + extra + " para = " + para);

    }

    public void goBack() {
        this.finish();
    }

    @Override
    public void onSuccess2(String apiName, String status, JSONObject requst, JSONArray para)
            throws JSONException {
        AppLog.debug(tag,
                "ApiName = " + apiName + " returnCode = " + status + " para = " + para + " extra = " + requst);
        // Both request types share one handler; any other api name is ignored and leaves the
        // dialog open.
        switch (apiName) {

            case "getSemesterStdDetail":
            case "getsmscalc":
                loadRecords(para);
                loadingDialog.dismiss();
                break;

            default:
                break;
        }

    }

    /**
     * Caches a row's child views; stored as the row's tag so recycled rows skip findViewById.
     */
    class ViewHolder {
        AlleTextView dateText;
        AlleTextView classText;
        AlleTextView lsnText;
        View colorBar;

    }

    public class AbsentStdAdapter extends BaseAdapter {

        private final LayoutInflater mInflater;

        public AbsentStdAdapter(Context context) {
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = LayoutInflater.from(context);

        }

        @Override
        public int getCount() {
            // The row count follows dataList, so rows appear only after loadRecords has filled it.
            return dataList.size();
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
            // A ViewHolder keeps references to children views to avoid unnecessary calls
            // to findViewById() on each row.
            ViewHolder holder;

            // When convertView is not null, we can reuse it directly, there is no need
            // to re-inflate it. We only inflate a new View when the convertView supplied
            // by ListView is null.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.models_absent_std_detail_item, parent, false);

                // Creates a ViewHolder and store references to the child views
                // we want to bind data to.
                holder = new ViewHolder();
                holder.dateText = (AlleTextView) convertView.findViewById(R.id.dateText);
                holder.classText = (AlleTextView) convertView.findViewById(R.id.clsText);
                holder.lsnText = (AlleTextView) convertView.findViewById(R.id.lsnText);
                holder.colorBar = convertView.findViewById(R.id.colorbar);

                convertView.setTag(holder);
            }
            else {
                // Get the ViewHolder back to get fast access to the TextViews.
                holder = (ViewHolder) convertView.getTag();
            }

            // Bind the data efficiently with the holder.
            JSONObject data = (JSONObject) dataList.get(position);
            AppLog.debug(tag, "data = " + data);

            // A missing key throws JSONException, and so does an empty "lsn_name" array at
            // getString(0); the catch below absorbs it and the row is returned without new values.
            try {
                String date = data.getString("absdate");
                // absdate is reformatted by DateTools with style "7" before display.
                date = DateTools.formatByStyle(date, true, "7");
                String cls = data.getString("abslib_name");
                JSONArray lsn = data.getJSONArray("lsn_name");
                String pcode = "";
                // One lesson is shown as is; several are joined with "、", e.g. ["1","2","3"]
                // builds "、1", "、1、2", "、1、2、3", and the leading mark is then dropped to give
                // "1、2、3".
                if (lsn.length() < 2) pcode = String.format("%s", lsn.getString(0));
                else {
                    for (int j = 0; j < lsn.length(); j++) {
                        String name = lsn.getString(j);
                        pcode = String.format("%s、%s", pcode, name);
                    }
                    if (pcode.startsWith("、")) pcode = pcode.substring(1);
                }
                // The colour bar is picked from the absence type name via AuthHelper, then parsed
                // as a colour string.
                String color = AuthHelper.colorOf(cls);
                holder.dateText.setText(date);
                holder.classText.setText(cls);
                holder.lsnText.setText(pcode);
                holder.colorBar.setBackgroundColor(Color.parseColor(color));
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;
        }

    }

}
