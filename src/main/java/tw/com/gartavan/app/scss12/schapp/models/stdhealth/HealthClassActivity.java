/*
 * Shows one class's students with badges for unusual health-check results, and links to
 * per-student and class-wide health screens. onCreate loads the layout and calls initContent,
 * which reads the intent, binds views and sets listeners, adds the navigation bar, and sends two
 * API requests. It also creates an empty StdAdapter. Results return through the
 * UploadResultListener callbacks. onResultArray routes by API name: a student list is filtered to
 * pids that StudentRepository knows and is stored both in mItems and in the adapter. A count fills
 * tvNumber, and onResult shows errors in a dialog.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;

import api.HealthApi;

import app.core.AppGlobals;
import app.core.AppLog;
import app.listener.UploadResultListener;
import app.health.HealthDataHelper;
import app.ui.ViewStyler;
import app.date.DateTools;

import base.BaseActivity;

import app.core2.AccountManager;
import app.core2.StudentRepository;
import app.core2.TeacherClassStore;

import headshot.AvatarLoader;

import app.feature.FeatureFlags;

import user.ClassInfo;
import user.StudentInfo;
import user.UserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class HealthClassActivity extends BaseActivity implements UploadResultListener {
    private AppGlobals appGlobals;
    private LinearLayout layoutBtn;
    private LinearLayout layoutChecklist;
    private ProgressDialog m_dialog;
    private AlleTextView tvClassName;
    private AlleTextView tvNoData;
    private AlleTextView tvNumber;
    private UserInfo userInfo;
    /**
     * Keeps only the text after the last dot of the class name, e.g.
     * "tw.com.gartavan.app.scss12.schapp.models.stdhealth.HealthClassActivity" becomes
     * "HealthClassActivity"; it is used as the log tag.
     */
    private final String simpleName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * Class id from the "classid" extra; requestUnusualState drops its first character when
     * building the request, and it is forwarded unchanged to the screens this activity opens.
     */
    private String classId;
    /**
     * From the "showBar" extra, default false; decides whether layoutBtn is shown.
     */
    private boolean showBar;
    private StdAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Activity-side copy of the filtered student rows (JSONObjects); the checklist click scans it
     * to choose a student id. The adapter keeps its own list holding the same items.
     */
    private final List mItems = new ArrayList();

    private void readIntent() {
        Intent intent = getIntent();
        this.classId = intent.getStringExtra("classid");
        this.showBar = intent.getBooleanExtra("showBar", false);
    }

    /**
     * The order matters: bindViews must run before setClickListeners and the visibility calls,
     * because both use the bound views.
     */
    private void initContent() {
        this.appGlobals = AppGlobals.getInstance();
        this.userInfo = AccountManager.getInstance(this).getCurrentUser();
        this.m_dialog = new ProgressDialog(this);
        readIntent();
        bindViews();
        setClickListeners();
        setupNavigationBar();
        // Asks for the app list of a single day, since requestAppList uses the same date as start
        // and end.
        requestAppList(DateTools.currentTimestamp(8));
        requestUnusualState();
        if (this.showBar) {
            this.layoutBtn.setVisibility(View.VISIBLE);
        } else {
            this.layoutBtn.setVisibility(View.GONE);
        }
        String module = "web-health";
        // Passes true as the last argument when the user's role is "par".
        int permission = HealthDataHelper.getPermission(this, module, this.userInfo.getRole().equals("par"));
        LinearLayout linearLayout = this.layoutChecklist;
        // 8 and 0 are the values of View.GONE and View.VISIBLE. The checklist shows only for a
        // role other than "par" with permission exactly 4; for example, a teacher with permission
        // 3 gets 8 and the layout stays hidden.
        int i = 8;
        if (!this.userInfo.getRole().equals("par") && permission == 4) {
            i = 0;
        }
        linearLayout.setVisibility(i);
        ClassInfo classInfo = HealthDataHelper.getClassInfo(this, this.classId);
        // Header reads "<class name> <teacher text>", joined by a single space.
        this.tvClassName.setText(String.format("%s %s", classInfo.getClassName(), TeacherClassStore.getInstance(this).getTeacherNameText(this, classInfo)));
        this.adapter = new StdAdapter(this, new ArrayList());
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.recyclerView.setAdapter(this.adapter);
    }

    /**
     * Row adapter for the student list; each item is a JSONObject from the class-check response,
     * and its list field shadows the activity's mItems.
     */
    public class StdAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private List mItems;

        public StdAdapter(Context context, List list) {
            this.inflater = LayoutInflater.from(context);
            this.mItems = list;
        }

        /**
         * Replaces the list, redraws, and swaps between the list and the "no data" text, so an
         * empty response shows only tvNoData.
         */
        public void setItems(List list) {
            this.mItems = list;
            notifyDataSetChanged();
            if (list.size() == 0) {
                HealthClassActivity.this.recyclerView.setVisibility(View.GONE);
                HealthClassActivity.this.tvNoData.setVisibility(View.VISIBLE);
                return;
            }
            HealthClassActivity.this.recyclerView.setVisibility(View.VISIBLE);
            HealthClassActivity.this.tvNoData.setVisibility(View.GONE);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new StdViewHolder(this.inflater.inflate(R.layout.item_health_class, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            StdViewHolder holder = (StdViewHolder) viewHolder;
            try {
                JSONObject item = (JSONObject) this.mItems.get(i);
                String seat = item.optString("seat");
                String name = item.optString("guy");
                String sexId = item.optString("sexid");
                String pid = item.optString("pid");
                JSONObject unusualData = item.optJSONObject("unusual_data");
                // Rows reach the adapter only after onResultArray kept pids that this repository
                // resolves, so the student is expected to be found here; the photo is keyed by
                // school number and the student's std id.
                StudentInfo student = StudentRepository.getInstance(HealthClassActivity.this).getStudent(pid);
                AvatarLoader.loadStdPhoto(holder.photo, HealthClassActivity.this.userInfo.getSchoolNo(), Integer.valueOf(student.getStdId()));

                // Only sexid "1" gets the first label in blue; any other value, empty included,
                // gets the second label in pink.
                if (sexId.equals("1")) {
                    holder.stdSex.setText("男");
                    holder.stdSex.setTextColor(Color.parseColor("#53b0ff"));
                } else {
                    holder.stdSex.setText("女");
                    holder.stdSex.setTextColor(Color.parseColor("#ea8bb0"));
                }
                // Seat "5" is shown as "5號".
                holder.stdNo.setText(String.format("%s號", seat));
                holder.stdName.setText(name);
                // A missing unusual_data object is treated as empty, so every optString below
                // returns "" and no badge is shown.
                if (unusualData == null) {
                    unusualData = new JSONObject();
                }
                String bmiState = unusualData.optString("bmi_state");
                String checkState = unusualData.optString("check_state");
                unusualData.optString("bloodcheck_state");
                unusualData.optString("xray_state");
                String labState = unusualData.optString("lab_state");
                unusualData.optString("tee_state");
                unusualData.optBoolean("disease_state");
                // The low-BMI badge is a green oval and every other badge a red oval.
                ViewStyler.with(HealthClassActivity.this).shape(ViewStyler.OVAL).backgroundColor("#81b765").applyTo(holder.bmiLow);
                ViewStyler.with(HealthClassActivity.this).shape(ViewStyler.OVAL).backgroundColor("#ff6969").applyTo(new View[]{holder.bmiHigh, holder.checkEye, holder.checkEar, holder.checkHead, holder.checkChest, holder.checkBelly, holder.checkSpine, holder.checkReproduction, holder.checkSkin, holder.checkTooth, holder.parasite, holder.pee, holder.disease});
                // ViewHolders are recycled, so every badge is hidden first; otherwise a badge
                // shown for an earlier student would stay on this row.
                holder.bmiLow.setVisibility(View.GONE);
                holder.bmiHigh.setVisibility(View.GONE);
                holder.checkEye.setVisibility(View.GONE);
                holder.checkEar.setVisibility(View.GONE);
                holder.checkHead.setVisibility(View.GONE);
                holder.checkChest.setVisibility(View.GONE);
                holder.checkBelly.setVisibility(View.GONE);
                holder.checkSpine.setVisibility(View.GONE);
                holder.checkReproduction.setVisibility(View.GONE);
                holder.checkSkin.setVisibility(View.GONE);
                holder.checkTooth.setVisibility(View.GONE);
                holder.parasite.setVisibility(View.GONE);
                holder.pee.setVisibility(View.GONE);
                holder.disease.setVisibility(View.GONE);
                // "1" shows the high badge and "-1" shows the low badge.
                if (bmiState.equals("1")) {
                    holder.bmiHigh.setVisibility(View.VISIBLE);
                } else if (bmiState.equals("-1")) {
                    holder.bmiLow.setVisibility(View.VISIBLE);
                }
                // each position of check_state flags one checkup item
                if (!StringUtil.isBlank(checkState)) {
                    AppLog.debug(HealthClassActivity.this.simpleName, String.format("%s %s", name, checkState));
                    if (checkState.charAt(0) == '1') {
                        holder.checkEye.setVisibility(View.VISIBLE);
                    }
                    if (checkState.charAt(1) == '1') {
                        holder.checkEar.setVisibility(View.VISIBLE);
                    }
                    if (checkState.charAt(2) == '1') {
                        holder.checkHead.setVisibility(View.VISIBLE);
                    }
                    if (checkState.charAt(3) == '1') {
                        holder.checkChest.setVisibility(View.VISIBLE);
                    }
                    if (checkState.charAt(4) == '1') {
                        holder.checkBelly.setVisibility(View.VISIBLE);
                    }
                    if (checkState.charAt(5) == '1') {
                        holder.checkSpine.setVisibility(View.VISIBLE);
                    }
                    if (checkState.charAt(6) == '1') {
                        holder.checkReproduction.setVisibility(View.VISIBLE);
                    }
                    if (checkState.charAt(7) == '1') {
                        holder.checkSkin.setVisibility(View.VISIBLE);
                    }
                    if (checkState.charAt(8) == '1') {
                        holder.checkTooth.setVisibility(View.VISIBLE);
                    }
                }
                // A non-blank lab_state is expected to have at least two characters; for example
                // "10" shows only the parasite badge.
                if (!StringUtil.isBlank(labState)) {
                    // Position 0 flags the parasite test and position 1 the urine test; both
                    // badges can show.
                    if (labState.charAt(0) == '1') {
                        holder.parasite.setVisibility(View.VISIBLE);
                    }
                    if (labState.charAt(1) == '1') {
                        holder.pee.setVisibility(View.VISIBLE);
                    }
                }
                // pid is captured from this row, so each row opens HealthPlayActivity for its own
                // student.
                holder.layout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(HealthClassActivity.this, HealthPlayActivity.class);
                        intent.putExtra("pid", pid);
                        HealthClassActivity.this.startActivity(intent);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return this.mItems.size();
        }

        /**
         * Holds the views of one item_health_class row, looked up once by id so that binding does
         * not search the layout again.
         */
        class StdViewHolder extends RecyclerView.ViewHolder {
            ImageView bmiLow, bmiHigh;
            AlleTextView checkBelly;
            AlleTextView checkChest;
            AlleTextView checkEar;
            AlleTextView checkEye;
            AlleTextView checkHead;
            AlleTextView checkReproduction;
            AlleTextView checkSkin;
            AlleTextView checkSpine;
            AlleTextView checkTooth;
            LinearLayout layout;

            ImageView disease;

            AlleTextView parasite, pee;
            RoundedImageView photo;
            AlleTextView stdName;
            AlleTextView stdNo;
            AlleTextView stdSex;

            StdViewHolder(View view) {
                super(view);
                this.layout = (LinearLayout) view.findViewById(R.id.layout);
                this.photo = (RoundedImageView) view.findViewById(R.id.img_photo);
                this.stdNo = (AlleTextView) view.findViewById(R.id.tv_std_no);
                this.stdName = (AlleTextView) view.findViewById(R.id.tv_std_name);
                this.stdSex = (AlleTextView) view.findViewById(R.id.tv_std_sex);
                this.bmiLow = (ImageView) view.findViewById(R.id.img_bmi_low);
                this.bmiHigh = (ImageView) view.findViewById(R.id.img_bmi_high);

                this.checkEye = (AlleTextView) view.findViewById(R.id.tv_check_eye);
                this.checkEar = (AlleTextView) view.findViewById(R.id.tv_check_ear);
                this.checkHead = (AlleTextView) view.findViewById(R.id.tv_check_head);
                this.checkChest = (AlleTextView) view.findViewById(R.id.tv_check_chest);
                this.checkBelly = (AlleTextView) view.findViewById(R.id.tv_check_belly);
                this.checkSpine = (AlleTextView) view.findViewById(R.id.tv_check_spine);
                this.checkReproduction = (AlleTextView) view.findViewById(R.id.tv_check_reproduction);
                this.checkSkin = (AlleTextView) view.findViewById(R.id.tv_check_skin);
                this.checkTooth = (AlleTextView) view.findViewById(R.id.tv_check_tooth);

                this.parasite = (AlleTextView) view.findViewById(R.id.tv_parasite);
                this.pee = (AlleTextView) view.findViewById(R.id.tv_pee);
                this.disease = (ImageView) view.findViewById(R.id.img_disease);

            }
        }
    }

    /**
     * Back button handler from the navigation bar; it simply closes the screen.
     */
    private void onNavBack(View view) {
        closePage();
    }

    /**
     * Needs setContentView to have run first, since every lookup searches activity_health_class.
     */
    private void bindViews() {
        this.layoutBtn = (LinearLayout) findViewById(R.id.linear_switch);
        this.layoutChecklist = (LinearLayout) findViewById(R.id.linear_screening);
        this.tvNumber = (AlleTextView) findViewById(R.id.tv_number);
        this.tvClassName = (AlleTextView) findViewById(R.id.tv_classname);
        this.recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        this.tvNoData = (AlleTextView) findViewById(R.id.nodata);
    }

    /**
     * layoutBtn opens StdHealthClassActivity for the same class; the checklist opens the screening
     * web page with school year, semester and a chosen student id.
     */
    private void setClickListeners() {
        this.layoutBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HealthClassActivity.this, StdHealthClassActivity.class);
                intent.putExtra("classid", HealthClassActivity.this.classId);
                HealthClassActivity.this.startActivity(intent);
            }
        });
        this.layoutChecklist.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                int seat;
                int minSeat = Integer.MAX_VALUE;
                String stdId = "";
                // pick the known student with the lowest seat number
                for (JSONObject item : (List<JSONObject>) HealthClassActivity.this.mItems) {
                    try {
                        seat = Integer.parseInt(item.optString("seat").trim());
                        if (seat < minSeat) {
                            StudentInfo student = StudentRepository.getInstance(HealthClassActivity.this).getStudent(item.optString("pid"));
                            if (student != null && student.getStdId() != null) {
                                stdId = String.valueOf(student.getStdId());
                                minSeat = seat;
                            }
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }

                Intent intent = new Intent(HealthClassActivity.this, HealthScreeningWebActivity.class);
                intent.putExtra("classid", HealthClassActivity.this.classId);
                intent.putExtra("seyear", HealthClassActivity.this.userInfo.getSchoolYear());
                intent.putExtra("sesem", HealthClassActivity.this.userInfo.getSemester());
                intent.putExtra("stdid", stdId);
                HealthClassActivity.this.startActivity(intent);
            }
        });
    }

    /**
     * Puts a bar with a back chevron and the health title into modeltopLayout. It adds the bar
     * when the container is empty and otherwise replaces the existing fragment, so a repeated call
     * leaves one bar. commitAllowingStateLoss does not throw if the activity state has already
     * been saved.
     */
    private void setupNavigationBar() {
        NavigationBar bar = NavigationBar.newInstance();
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                HealthClassActivity.this.onNavBack(v);
            }
        };
        bar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, -1, listener));
        bar.setTitle(HealthDataHelper.getInstance().getTitle(this, false));
        FragmentManager mFragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
        if (mFragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            fragmentTransaction.add(R.id.modeltopLayout, bar);
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, bar);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Cancelable dialog whose confirm button has no listener, so pressing it only closes the
     * dialog.
     */
    private void showAlert(String tittle, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(tittle).setMessage(message).setCancelable(true)
                .setPositiveButton(R.string.confirm, null).show();
    }

    /**
     * Builds and sends the class-check request with the unusual-state flag. The progress dialog is
     * shown first and is dismissed by either result callback.
     */
    private void requestUnusualState() {
        this.m_dialog.setMessage(getString(R.string.loading));
        this.m_dialog.show();
        JSONObject jSONObject = new JSONObject();
        try {
            String valueOf;
            ClassInfo classInfo = HealthDataHelper.getClassInfo(this, this.classId);
            String grade = classInfo.getClasslib();
            // grades a, b and c stand for years 10, 11 and 12
            switch (grade.toLowerCase(Locale.ROOT)) {
                case "a":
                    valueOf = "10";
                    break;
                case "b":
                    valueOf = "11";
                    break;
                case "c":
                    valueOf = "12";
                    break;
                default:
                    valueOf = grade;
                    break;
            }
            // years = school year - grade + 1; for example school year "112" with classlib "b"
            // gives 112 - 11 + 1 = "102".
            jSONObject.put("years", String.valueOf((Integer.parseInt(this.userInfo.getSchoolYear()) - Integer.parseInt(valueOf)) + 1));
            jSONObject.put("yno", classInfo.getClasslib());
            try {
                // Drops the first character and parses the rest, so "A0305" becomes "305" with
                // leading zeros removed; a non-numeric rest leaves classid out while the request
                // still goes ahead.
                jSONObject.put("classid", String.valueOf(Integer.parseInt(this.classId.substring(1))));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // When flag 13 is on, the raw text after the first character is sent as classid_str,
            // and classid is overwritten with 1.
            if (FeatureFlags.isEnabled(13)) {
                jSONObject.put("classid_str", this.classId.substring(1));
                jSONObject.put("classid", 1);
            }
            // Fixed start 0 and end 49, in reverse order, with no property name.
            jSONObject.put("start", 0);
            jSONObject.put("end", 49);
            jSONObject.put("reverse", true);
            jSONObject.put("propertyname", "");
            jSONObject.put("is_get_unusual_state", true);
            new HealthApi(this).getClassCheck(this.appGlobals.getTargetUrlBase(), jSONObject, this.appGlobals.getAccessToken());
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Requests the app list for the class's student pids between sdate and edate, both set to the
     * given date.
     */
    private void requestAppList(String date) {
        this.m_dialog.setMessage(getString(R.string.loading));
        this.m_dialog.show();
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("method", "getAppList");
            jSONObject.put("sdate", date);
            jSONObject.put("edate", date);
            jSONObject.put("pids", HealthDataHelper.getStudentPids(this, this.classId));
        } catch (Exception e) {
            e.printStackTrace();
        }
        new HealthApi(this).getAppList(this.appGlobals.getTargetUrlBase(), jSONObject, this.appGlobals.getAccessToken());
    }

    @Override
    public void onResult(JSONObject response, String apiName) {
        try {
            this.m_dialog.dismiss();
            String message = response.has("message") ? response.getString("message") : getString(R.string.unkoown_error);
            String message2 = message.substring(message.indexOf(":") + 1);
            showAlert(getString(R.string.error), message2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResultArray(JSONArray response, String apiName, JSONObject extra) {
        AppLog.debug(this.simpleName, "ApiName = " + apiName + " para = " + response + " extra = " + extra);
        this.m_dialog.dismiss();
        switch (apiName) {
            case "getSshisCheck":
                // Keeps only rows whose pid StudentRepository resolves. The kept rows replace
                // mItems, and the same list object goes to the adapter; for example, a response of
                // 30 rows with 2 unknown pids shows 28.
                this.mItems.clear();
                ArrayList list = new ArrayList();
                for (int i = 0; i < response.length(); i++) {
                    JSONObject item = response.optJSONObject(i);
                    if (StudentRepository.getInstance(this).getStudent(item.optString("pid")) != null) {
                        list.add(item);
                    }
                }
                this.mItems.addAll(list);
                this.adapter.setItems(list);
                return;
            case "get_health_acc":
                // The count comes from the extra object's "totalcount" and falls back to "0" when
                // that key is missing.
                this.tvNumber.setText(extra.optString("totalcount", "0"));
                return;
            default:
                return;
        }
    }

    /**
     * Ends the activity; the back button of the navigation bar calls it through onNavBack.
     */
    public void closePage() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_class);
        AppGlobals.getInstance().pushActivity(this);
        initContent();
    }


}
