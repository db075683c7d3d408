/*
 * Shows one class's students in a list and, when a teacher taps a student's icon, fetches that
 * student's valid point balance before opening the award screen in gift mode. onCreate sets the
 * layout and runs initialize, which reads the intent's activity JSON and class id and loads the
 * roster into a StudentAdapter. The adapter's click handler builds the award intent into the
 * shared awdIntent field and calls requestValidPoint. The getValidPoint success callback adds
 * myPoint to that stored intent and starts it, while a failure shows the server message in a
 * dialog.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;

import app.core2.AccountManager;
import app.core2.StudentRepository;
import app.core2.TeacherClassStore;

import app.api.ApiRequest3;
import app.core.AppGlobals;
import app.core.AppLog;
import app.listener.ApiCallback;

import base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import headshot.AvatarLoader;

import tw.com.gartavan.app.scss12.schapp.models.ipoint.IpointAwdActivity;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import user.StudentInfo;
import user.UserInfo;

import java.util.List;

/**
 * Lists the students of one class so a teacher can pick one. Tapping a row's icon opens
 * IpointAwdActivity in "gift" mode for that student, with the student's valid points (myPoint)
 * asked first from record/select.
 */
public class IpointClsTeaChooseActivity extends IpointBaseActivity implements ApiCallback {
    /**
     * Simple class name used as the log tag, taken from the text after the last dot of the fully
     * qualified name.
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private AppGlobals appGlobals;
    private UserInfo userSession;
    private ProgressDialog progressDialog;
    private RecyclerView recyclerView;
    private AlleTextView titleView;
    private StudentAdapter adapter;
    /**
     * Activity record passed in through the "data" extra; its "uuid" goes into the point request,
     * and the whole object is forwarded to the award screen.
     */
    private JSONObject dataJson;
    /**
     * Class id read from the "classid" extra; its first character and the remainder are passed
     * separately to the student lookup.
     */
    private String classId;
    /**
     * Award intent built on an icon tap and held here until onSuccess2 adds myPoint and starts it;
     * each tap overwrites it.
     */
    private Intent awdIntent;

    private void parseIntentData() {
        Intent intent = this.getIntent();
        String dataString = intent.getStringExtra("data");
        classId = intent.getStringExtra("classid");

        try {
            // A missing or blank extra yields an empty object without parsing; malformed text
            // raises JSONException, which is only printed, leaving dataJson unassigned.
            if (StringUtil.isBlank(dataString)) {
                dataJson = new JSONObject();
            } else {
                dataJson = new JSONObject(dataString);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initialize() {
        appGlobals = AppGlobals.getInstance();
        userSession = AccountManager.getInstance(this).getCurrentUser();
        progressDialog = new ProgressDialog(this);

        // Intent data must be read before the roster is built, because the class id picks the
        // students. Views must be found before the title is set below.
        parseIntentData();
        findViews();
        setupListeners();

        titleView.setText("學生兌換");
        // With a blank class id no adapter is attached and the list stays empty. For example, a
        // class id of "312" is split into "3" and "12" for the lookup.
        if (!StringUtil.isBlank(classId)) {
            List<StudentInfo> students = StudentRepository.getInstance(this)
                    .getStudents(
                            classId.substring(0, 1),
                            classId.substring(1)
                    );
            adapter = new StudentAdapter(this, students);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(adapter);
        }
    }

    private void findViews() {
        recyclerView = findViewById(R.id.recyclerView);
        titleView = findViewById(R.id.tv_title);
    }

    private void setupListeners() {
    }

    private void closePage() {
        finish();
    }

    private void onBackClicked(View view) {
        closePage();
    }

    @Override
    public void onSuccess2(String ApiName, String returnCode, JSONObject jsonObject, JSONArray para) {
        AppLog.debug(className, "ApiName = " + ApiName + " returnCode = " + returnCode + " para = " + para + " extra = " + jsonObject);
        progressDialog.dismiss();
        // The API name is the tag given to ApiRequest3, so only "getValidPoint" responses act
        // here; any other name is logged and only dismisses the dialog.
        switch (ApiName) {
            // With sum 120, sum_used 30 and bid_used 10 the extra is 80; optInt gives 0 for any
            // missing key.
            case "getValidPoint":
                // The student's valid points: sum less the used and bid points.
                awdIntent.putExtra("myPoint", jsonObject.optInt("sum") - jsonObject.optInt("sum_used") - jsonObject.optInt("bid_used"));
                startActivity(awdIntent);
                break;
            default:
                break;
        }
    }

    /**
     * Sends a record/select query for the student's id number within this activity, asking the
     * server to compute valid points. The response reaches onSuccess2 or onFailure under the tag
     * "getValidPoint", and both dismiss the progress dialog shown here.
     */
    private void requestValidPoint(String idno) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject postData = new JSONObject();
            postData.put("method", "getRecord");
            postData.put("activity_uuid", dataJson.optString("uuid"));
            postData.put("permit_idno", idno);
            postData.put("get_valid_point", "1");
            new ApiRequest3(this).request("getValidPoint", appGlobals.getTargetUrlBase(),
                    "web-ipoint/service/oauth_data/record/select", postData, appGlobals.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(String ApiName, String returnCode, JSONObject jsonObject) {
        AppLog.debug(className, "ApiName = " + ApiName + " returnCode = " + returnCode + " para = " + jsonObject);
        progressDialog.dismiss();
        try {
            String message;
            if (jsonObject.has("message")) {
                message = jsonObject.getString("message");
            } else {
                message = getString(R.string.unkoown_error);
            }
            // Keeps only the text after the first colon, so "E12:Not found" becomes "Not found";
            // with no colon, indexOf gives -1 and the whole message is kept.
            message = message.substring(message.indexOf(":") + 1);

            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();

        View.OnClickListener clickListener = view -> IpointClsTeaChooseActivity.this.onBackClicked(view);
        View leftButton = NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, -1, clickListener);
        navigationBar.setLeftView(leftButton);

        navigationBar.setTitle("選擇學生");
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragmentByTag = fragmentManager.findFragmentById(R.id.modeltopLayout);
        // The navigation bar is added when the top container is empty and swapped in when a
        // fragment is already there, so the container holds one bar.
        if (fragmentByTag == null) {
            fragmentTransaction.add(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initialize, because findViews there looks up the list and
        // title views in it.
        setContentView(R.layout.activity_ipoint_par_apply_new);
        AppGlobals.getInstance().pushActivity(this);
        initialize();
    }

    /**
     * Adapter over the class roster. Each row shows the student photo, a styled label, and an icon
     * that starts the point lookup.
     */
    public class StudentAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private List<StudentInfo> students;

        public StudentAdapter(Context context, List<StudentInfo> students) {
            this.inflater = LayoutInflater.from(context);
            this.students = students;
        }

        @Override
        public StudentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_student, parent, false);
            return new StudentViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            StudentViewHolder studentViewHolder = (StudentViewHolder) holder;
            final StudentInfo student = students.get(position);

            // The student id must be a decimal number, since Integer.valueOf throws otherwise. The
            // number keys the photo lookup and the award screen's top_userid.
            final Integer userId = Integer.valueOf(student.getStdId());
            final String classid = student.getClassId();
            final String seat = student.getSeatNo();
            final String seatnum = student.getSeatNo();
            final String studentName = student.getName();
            // A sex code of "1" gives the male label in blue; any other value gives the female
            // label in pink.
            final String studentGender = student.getSex().equals("1") ? "男" : "女";
            final String studentGenderColor = student.getSex().equals("1") ? "#2085da" : "#f56b90";
            // The class display name is looked up by this page's classId, e.g. "A12".
            final String className = TeacherClassStore.getInstance(IpointClsTeaChooseActivity.this).getClassName(classId);
            // The label is class name, seat number with 號, name and gender, for example "A12 5號
            // <name> 男".
            final String studentInfo = String.format("%s %s號 %s %s", className, seatnum, studentName, studentGender);
            final String idno = student.getIdno();
            final String schoolCode = getUserSession(IpointClsTeaChooseActivity.this).getSchoolNo();

            AvatarLoader.loadStdPhoto(studentViewHolder.photoView, schoolCode, userId);

            SpannableString spannableString = new SpannableString(studentInfo);
            // The bold span covers the first occurrence of the name in the label, and the colour
            // span covers the first occurrence of the gender character.
            spannableString.setSpan(new StyleSpan(Typeface.BOLD),
                    studentInfo.indexOf(studentName), studentInfo.indexOf(studentName)+ studentName.length(),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor(studentGenderColor)),
                    studentInfo.indexOf(studentGender), studentInfo.indexOf(studentGender)+ studentGender.length(),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            studentViewHolder.nameView.setText(spannableString);

            // Only the icon is clickable. The tap fills the award intent with gift mode, the
            // student's identity and header text, stores it in awdIntent, and requests the balance
            // before anything opens.
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(IpointClsTeaChooseActivity.this, IpointAwdActivity.class);
                    intent.putExtra("data", getDataJson(IpointClsTeaChooseActivity.this).toString());
                    intent.putExtra("function", "gift");
                    intent.putExtra("permit_idno", idno);
                    intent.putExtra("idFromChoose", true);
                    intent.putExtra("top_name", studentName);
                    intent.putExtra("top_sub_name", String.format("%s %s號", className, seatnum));
                    intent.putExtra("top_account_role", "std");
                    intent.putExtra("top_schno", schoolCode);
                    intent.putExtra("top_userid", userId);
                    awdIntent = intent;
                    requestValidPoint(idno);
                }
            };

            studentViewHolder.iconView.setOnClickListener(clickListener);

        }

        @Override
        public int getItemCount() {
            return students.size();
        }

        /**
         * Holds the row's views, found once per inflated item_student layout.
         */
        class StudentViewHolder extends RecyclerView.ViewHolder {
            RoundedImageView photoView;
            AlleTextView nameView;
            ImageView iconView;
            LinearLayout layoutView;

            StudentViewHolder(View itemView) {
                super(itemView);
                photoView = itemView.findViewById(R.id.img_pic);
                nameView = itemView.findViewById(R.id.tv_name);
                iconView = itemView.findViewById(R.id.img_icon);
                layoutView = itemView.findViewById(R.id.layout);
            }
        }
    }

    /**
     * Static accessors let the inner adapter read the session and activity data of the outer
     * instance.
     */
    static UserInfo getUserSession(IpointClsTeaChooseActivity self){
        return self.userSession;
    }

    static JSONObject getDataJson(IpointClsTeaChooseActivity self){
        return self.dataJson;
    }
}
