/*
 * Shows a student's scholarship applications as a card list, either for a parent viewing their
 * child or for a student viewing themselves. Once the view exists, it looks up the student locally
 * for the header and calls a role-specific endpoint to get the student uuid. That response
 * triggers a second call for the application list. Results come back through the ApiCallback
 * methods, which dismiss the shared progress dialog and route by api name into handleResponse.
 * handleResponse fills the shared scholarships list and attaches the inner adapter, which reads
 * that same list to style each card, format the award amount and open a detail screen on tap.
 */
package tw.com.gartavan.app.scss12.schapp.models.awardmgt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;

import app.listener.ApiCallback;

import app.api.ApiRequest3;

import app.core.AppGlobals;

import app.core.AppLog;

import java.text.NumberFormat;
import java.util.ArrayList;

import user.ClassInfo;

import app.ui.ViewStyler;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import app.core2.AccountManager;
import app.core2.TeacherClassStore;
import app.core2.StudentRepository;

import headshot.AvatarLoader;

import user.UserInfo;
import user.StudentInfo;

import app.date.DateTools;

import app.codec.ParamCodec;

/**
 * Request methods must not run before onViewCreated, because the progress dialog they show is
 * created there; context must already be set by onAttach.
 */
public class MyScholarshipFragment extends Fragment implements ApiCallback {

    private RelativeLayout myScholarshipLayout;
    private LinearLayout stdInformationLayout;
    private RoundedImageView stdPic;
    private AlleTextView stdInformationText;
    private RecyclerView myScholarshipRecyclerView;

    private final String tag = "MyScholarshipFragment";
    /**
     * Supplies the base URL and access token that every request sends.
     */
    private AppGlobals session = AppGlobals.getInstance();
    private StudentInfo student;
    private UserInfo user;
    /**
     * stdName holds the class name found in TeacherClassStore, not the student's name; stdUuid is
     * set only from the uuid response.
     */
    private String stdName = "", stdUuid = "";


    private Context context;
    private ScholarshipAdapter adapter;
    /**
     * Raw list of JSONObject items, one per application; handleResponse writes it and the adapter
     * reads it at bind time.
     */
    private ArrayList scholarships = new ArrayList();


    private ProgressDialog progressDialog;
    private ViewStyler dimenHelper;
    /**
     * Read once in onViewCreated and used by the adapter's bindStyles for padding and corner
     * radius.
     */
    private float marginQuarter, marginHalf, margin, marginDouble;


    public static MyScholarshipFragment newInstance() {
        return new MyScholarshipFragment();
    }

    /**
     * returnCode is the value each request method passed to ApiRequest3.request, so it tells which
     * step of the chain answered.
     */
    private void handleResponse(JSONArray para, String returnCode) {
        try {
            String uuid;
            JSONObject jsonObject;
            switch (returnCode) {

                case "StdScholarshipList":
                    // Clearing first makes a repeated response replace the list instead of
                    // appending duplicates.
                    scholarships.clear();

                    for (int i = 0; i < para.length(); i++) {
                        jsonObject = para.getJSONObject(i);
                        scholarships.add(jsonObject);
                    }

                    // Integer.valueOf throws if the student id is not numeric. The catch below then
                    // skips the header text and the adapter setup.
                    if (student != null) {
                        AvatarLoader.loadStdPhoto(stdPic, user.getSchoolNo(), Integer.valueOf(student.getStdId()));
                        stdInformationText.setText(stdName + " " + student.getSeatNo() + "號 " + student.getName());
                    }

                    // A fresh adapter is attached on every list response; because it reads
                    // scholarships when binding, it shows the items just added.
                    adapter = new ScholarshipAdapter(context);
                    myScholarshipRecyclerView.setLayoutManager(new LinearLayoutManager(context));
                    myScholarshipRecyclerView.setAdapter(adapter);
                    break;

                case "ParStdUuid":
                case "StdUuid":
                    // An empty array requests nothing further, and with the dialog already
                    // dismissed the screen stays empty.
                    if (para.length() > 0) {
                        jsonObject = para.getJSONObject(0);
                        // A missing uuid becomes "", which still sends a list request with an
                        // empty path segment.
                        uuid = jsonObject.optString("uuid", "");
                        stdUuid = uuid;
                        requestScholarshipList(uuid);
                    }
                    break;
            }
        } catch (Exception e) {
            // Any JSON or conversion error ends here with only a stack trace and no message to the
            // user.
            e.printStackTrace();
        }
    }

    private void bindViews(View view) {
        myScholarshipLayout = view.findViewById(R.id.myScholarshipLayout);
        stdInformationLayout = view.findViewById(R.id.stdInformationLayout);
        stdPic = view.findViewById(R.id.stdPic);
        stdInformationText = view.findViewById(R.id.stdInformationText);
        myScholarshipRecyclerView = view.findViewById(R.id.myScholarshipRecyclerView);
    }

    /**
     * The role decides which id names the student: a parent uses the account's student id, a
     * student uses their own user id, and any other role passes "" to the repository. The local
     * stdUuid shadows the field, which this method leaves unchanged.
     */
    private void loadStudent() {
        user = AccountManager.getInstance(context).getCurrentUser();
        String stdUuid = "";
        if (AwardmgtHelper.isParent()) {
            stdUuid = user.getStudentId();
        } else if(AwardmgtHelper.isStudent()) {
            stdUuid = user.getUserId();
        }

        StudentRepository stdRepo = StudentRepository.getInstance(context);
        student = stdRepo.getStudent(stdUuid);

        // When no student is found, the OK button only closes the alert. The return skips the
        // class lookup, so stdName stays "", yet onViewCreated still sends the uuid request and
        // the header is later skipped by the null check.
        if (student == null) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.notice)
                    .setMessage("找不到學生資料")
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    })
                    .show();
            return;
        }

        String classNo = student.getClassNo();
        String acadSyear = student.getYear();
        // The lookup key joins year and class number as strings, e.g. year "112" and class "301"
        // give "112301".
        String key = acadSyear.concat(classNo);

        TeacherClassStore teacherClassStore = TeacherClassStore.getInstance(context);
        ClassInfo classInfo = teacherClassStore.findByClassId(key);
        // With no matching class, stdName stays "" and the header text starts with a space.
        if (classInfo != null) {
            stdName = classInfo.getClassName();
        }

    }

    /**
     * Sends an empty body with the access token; the reply returns under api name "getPar_StdUuid"
     * with returnCode "ParStdUuid".
     */
    private void requestParentChildInfo() {

        // The guard avoids re-showing a visible dialog; a non-cancelable dialog stays up until a
        // callback dismisses it.
        if (!progressDialog.isShowing()) {
            progressDialog.setCancelable(false);
            progressDialog.setMessage("資料處理中");
            progressDialog.show();
        }

        try {
            ApiRequest3 api = new ApiRequest3(this);

            api.request(
                    "getPar_StdUuid",
                    session.getTargetUrlBase(),
                    "web-awardmgt/res/oauth_data/gen/parent/getchildinfo",
                    new JSONObject(),
                    session.getAccessToken(),
                    "ParStdUuid",
                    0
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called only from handleResponse once a uuid has arrived, so it is always the second request
     * in the chain.
     */
    private void requestScholarshipList(String uuid) {

        if (!progressDialog.isShowing()) {
            progressDialog.setCancelable(false);
            progressDialog.setMessage("資料處理中");
            progressDialog.show();
        }

        JSONObject param = new JSONObject();
        try {
            // An empty object serializes to "{}", is passed through ParamCodec, and goes into the
            // operator query parameter after the "_b_" prefix; the uuid is placed in the path as
            // given.
            String operator = param.toString();
            operator = ParamCodec.encode(operator);

            String api = "web-awardmgt/res/oauth_data/gen/apply/getstdapplys/std_uuid/" + uuid + "?operator=_b_" + operator;

            final ApiRequest3 request3 = new ApiRequest3(this);

            request3.request(
                    "getStdScholarshipList",
                    session.getTargetUrlBase(),
                    api,
                    new JSONObject(),
                    session.getAccessToken(),
                    "StdScholarshipList",
                    0
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Student counterpart of requestParentChildInfo; its reply comes back under "getStdUuid" with
     * returnCode "StdUuid".
     */
    private void requestStudentInfo() {
        if (!progressDialog.isShowing()) {
            progressDialog.setCancelable(false);
            progressDialog.setMessage("資料處理中");
            progressDialog.show();
        }

        try {
            ApiRequest3 api = new ApiRequest3(this);

            api.request(
                    "getStdUuid",
                    session.getTargetUrlBase(),
                    "web-awardmgt/res/oauth_data/gen/student/getstdinfo",
                    new JSONObject(),
                    session.getAccessToken(),
                    "StdUuid",
                    0
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        AppLog.debug(tag, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.debug(tag, "onResume");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppLog.debug(tag, "onViewCreated");
        // Must be created before either request method runs, since each calls isShowing on it.
        progressDialog = new ProgressDialog(context);
        dimenHelper = ViewStyler.with(context);
        marginQuarter = dimenHelper.getDimen(R.dimen.margin_quarter);
        marginHalf = dimenHelper.getDimen(R.dimen.margin_half);
        margin = dimenHelper.getDimen(R.dimen.margin);
        marginDouble = dimenHelper.getDimen(R.dimen.margin_double);
        // loadStudent touches no views, so running it before bindViews is fine; it needs the
        // context stored in onAttach.
        loadStudent();
        bindViews(view);
        // A user who is neither parent nor student sends no request, sees no dialog and gets an
        // empty list.
        if (AwardmgtHelper.isParent()) {
            requestParentChildInfo();
        } else if (AwardmgtHelper.isStudent()) {
            requestStudentInfo();
        }
    }

    @Override
    public void onSuccess2(String apiName, String returnCode, JSONObject extra, JSONArray para) {
        AppLog.debug(tag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para + " extra = " + extra);

        // Dismissing before handleResponse matters: handleResponse may start the list request,
        // which shows the dialog again. In the reverse order, that show would be a no-op and the
        // dismissal would then hide the dialog during the list load.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Unknown api names are ignored, but the dialog has already been dismissed.
        switch (apiName) {
            case "getStdUuid":
            case "getStdScholarshipList":
            case "getPar_StdUuid":
                handleResponse(para, returnCode);
                break;
        }
    }

    @Override
    public void onFailure(String apiName, String returnCode, JSONObject extra) {
        AppLog.debug(tag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + extra);

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        AppLog.debug(tag, "onAttach");
        // Kept for the dialogs, repositories and adapter created later.
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_awardmgt_myscholarship, container, false);
        AppLog.debug(tag, "onCreateView");
        return view;
    }

    /**
     * Reads the outer fragment's scholarships on every bind, so it reflects whatever
     * handleResponse last stored.
     */
    class ScholarshipAdapter extends RecyclerView.Adapter {

        Context context;
        private final LayoutInflater inflater;

        public ScholarshipAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        class ScholarshipViewHolder extends RecyclerView.ViewHolder {
            // Layout
            LinearLayout layout;

            // 上圖區塊
            ImageView statusPic;
            AlleTextView statusText;

            // 中間
            AlleTextView titleText;
            AlleTextView dateText;

            // 下方推薦區塊
            LinearLayout recommendTagLayout;
            ImageView recommendPic;
            AlleTextView recommendText;


            ScholarshipViewHolder(View view) {
                super(view);

                //Layout
                layout = (LinearLayout)view.findViewById(R.id.layout);

                // 上圖區塊
                statusPic = (ImageView)view.findViewById(R.id.statusPic);
                statusText = (AlleTextView)view.findViewById(R.id.statusText);

                // 中間
                titleText = (AlleTextView)view.findViewById(R.id.myScholarshipTitleText);
                dateText = (AlleTextView)view.findViewById(R.id.dateTimeText);

                // 下方推薦區塊
                recommendTagLayout = (LinearLayout)view.findViewById(R.id.recommendTagLayout);
                recommendPic = (ImageView)view.findViewById(R.id.recommendPic);
                recommendText = (AlleTextView)view.findViewById(R.id.recommendText);
            }
        }

        /**
         * Runs on every bind and resets the card to a plain white rounded background, so a
         * recycled card that had the recommended stroke loses it unless the current item
         * re-applies it below.
         */
        private void bindStyles(ScholarshipViewHolder holder) {
            holder.titleText.getPaint().setUnderlineText(true);
            holder.titleText.getPaint().setAntiAlias(true); // 抗鋸齒
            holder.titleText.getPaint().setDither(true); // 防顫抖

            dimenHelper.reset().backgroundColor("#ffffff").cornerRadius(30).applyTo(holder.layout);
            dimenHelper.reset().backgroundColor("#fff4c9").shape(ViewStyler.OVAL).padding(margin, margin, margin, margin).applyTo(holder.statusPic);
            dimenHelper.reset().backgroundColor("#ffae40").cornerRadius(marginHalf).padding(marginQuarter, marginQuarter, marginHalf, marginHalf).applyTo(holder.recommendTagLayout);

        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.activity_awardmgt_main_myscholarship_items, parent, false);
            return new ScholarshipViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holderCompat, int position) {
            ScholarshipViewHolder holder = (ScholarshipViewHolder)holderCompat;

            bindStyles(holder);

            // The cast holds because handleResponse adds only JSONObject entries.
            JSONObject item = (JSONObject)scholarships.get(position);

            try {
                // Data
                String title = item.optString("name_display", "");
                String date = DateTools.formatByStyle(item.optString("date1"),
                        true, "7");
                String applyPic = item.optString("apply", "");
                String applyText = item.optString("apply_display", "");
                String statusCode = item.optString("receive", "");
                String status = item.optString("status", "");
                String statusText = item.optString("status_display", "");
                // The "0" fallback covers only a missing key. A value that is not a number is
                // shown as given.
                String cash = item.optString("cash", "0");
                try {
                    // With the default locale's grouping, "12000" becomes "12,000" and "1500.5"
                    // becomes "1,500.5".
                    cash = NumberFormat.getNumberInstance().format(Double.parseDouble(cash));
                } catch (NumberFormatException e) {
                    AppLog.debug(tag, "cash = " + cash);
                }

                // Setting data into UI
                holder.titleText.setText(title);
                holder.dateText.setText(date);

                // Recommendation is judged from the apply_display text through AwardmgtHelper; the
                // stroke applied inside overrides the plain card from bindStyles.
                if (AwardmgtHelper.isRecommended(applyText)) {
                    holder.recommendTagLayout.setVisibility(View.VISIBLE);

                    dimenHelper.reset().backgroundColor("#ffffff").cornerRadius(30).stroke(2, "#ffae40").pressedStroke(2, "#ffae40").applyTo(holder.layout);
                } else {
                    holder.recommendTagLayout.setVisibility(View.GONE);
                }

                // For a status text containing "已獲獎" and cash "12,000", the label becomes the
                // status text followed by " $12,000".
                if (statusText.contains("已獲獎")) {
                    String switchPrice = statusText + " $" + cash;
                    holder.statusText.setText(switchPrice);
                } else {
                    holder.statusText.setText(statusText);
                }

                // 顯示不同Status，不同圖片
                JSONObject statusObj = AwardmgtHelper.getStatusStyle(statusText);
                String textColor = statusObj.optString("textColor");
                int picName = statusObj.optInt("picName");

                holder.statusText.setTextColor(Color.parseColor(textColor));
                holder.statusPic.setImageResource(picName);

                holder.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The tapped item goes to the detail screen through AwardmgtHelper; the
                        // intent itself carries only the requestCode "isRead".
                        AwardmgtHelper.setSelectedItem(item);

                        Intent intent = new Intent(context, AwardmgtDetailActivity.class);
                        intent.putExtra("requestCode", "isRead");
                        // This is the enclosing fragment's startActivity, reached because the
                        // adapter is an inner class.
                        startActivity(intent);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public int getItemCount() {
            // Count follows the shared list, which is empty until the first list response arrives.
            return scholarships.size();
        }
    }

}
