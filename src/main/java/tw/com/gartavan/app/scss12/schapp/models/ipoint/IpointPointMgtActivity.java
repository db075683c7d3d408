/*
 * Drives a point-management screen for one activity: totals for two point types, a count of
 * requests awaiting review, school and department pickers, and a sortable, multi-selectable member
 * list showing used and held points, plus a dialog that grants points to every selected member at
 * once. initViews parses the "data" intent JSON and either forwards givers who are not managers to
 * IpointPointRecordActivity or sets up the list and starts loading. All server calls go through
 * IpointApi with a method name, and each reply returns through onResultArray (or onResult on
 * error), which switches on that name to update fields and views. The school number chosen last,
 * the department and school arrays, and the selection list are shared between those callbacks, the
 * adapter rows and the grant dialog.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;

import app.api.IpointApi;

import app.core.AppGlobals;
import app.core.AppLog;

import app.listener.UploadResultListener;

import app.core2.AccountManager;

import user.UserInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.models.ipoint_new.IpointCommon;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Also acts as the UploadResultListener for every IpointApi call it makes, so all network replies
 * arrive in onResult or onResultArray on this instance.
 */
public class IpointPointMgtActivity extends BaseActivity implements UploadResultListener {

    /**
     * Simple class name used as the log tag: everything after the last dot of the fully qualified
     * name, for example "a.b.IpointPointMgtActivity" gives "IpointPointMgtActivity".
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private AppGlobals appGlobals;
    private ProgressDialog progressDialog;
    private UserInfo userInfo;
    private JSONObject intentData;
    private LinearLayout activityLayout, sendLayout, orderBy1Layout, orderBy2Layout;
    private AlleTextView countText1, countText2, verifyText, schoolText, deptText, listTitleText;
    private CheckBox checkAll;
    private RecyclerView recyclerView;

    private ImageView orderBy1Image, orderBy2Image;
    /**
     * Direction flags for the two sort headers; they start as used-descending and held-ascending,
     * which matches the held-ascending sort (type 3) applied whenever a department list is shown.
     */
    private boolean orderBy1Asc = false, orderBy2Asc = true;
    /**
     * Members ticked for batch granting, holding the same JSONObject instances as the adapter list
     * so contains and remove match rows; it is replaced with a new empty list whenever a new
     * department list is shown.
     */
    private List selectedList = new ArrayList();

    private MemberAdapter memberAdapter;
    /**
     * School whose member list is shown; assigned only in requestPointMgtList and reused for photo
     * URLs, the grant payload, the pending-review screen and the record screen.
     */
    private String schoolNo;
    /**
     * Raw reply of getVerifyList, passed as a string to the pending-review screen.
     */
    private JSONArray verifyList;
    /**
     * Reply of getMatchSchool; each entry supplies "sname" for the picker and "schno" for loading.
     */
    private JSONArray schoolList = new JSONArray();
    /**
     * Reply of getPointmgtList: one entry per department with "dept_name" and an optional "list"
     * of members.
     */
    private JSONArray deptList = new JSONArray();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipoint_point_mgt);

        AppGlobals.getInstance().pushActivity(this);

        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so the type totals and the pending-review count
        // refresh after the review or record screens close.
        requestPointByType();
        requestVerifyList();
    }

    private void initViews() {
        appGlobals = AppGlobals.getInstance();
        userInfo = AccountManager.getInstance(this).getCurrentUser();
        progressDialog = new ProgressDialog(this);
        // The intent JSON must be parsed before the branches below, which read is_manage,
        // is_giver, activity_name and uuid from it.
        parseIntentData();

        bindViews();
        setupListeners();
        setupNavigationBar();

        // A user without the manage flag but with the giver flag is sent straight to the record
        // screen for their own idno; because finish() is called inside onCreate, this activity
        // ends before it resumes, and the return skips list setup.
        if (!intentData.optBoolean("is_manage")) {
            if (intentData.optBoolean("is_giver")) {
                Intent intent = new Intent(IpointPointMgtActivity.this, IpointPointRecordActivity.class);
                intent.putExtra("data", intentData.toString());
                intent.putExtra("idno", userInfo.getIdno());
                intent.putExtra("schno", schoolNo);
                startActivity(intent);
                finish();
                return;
            }
        }

        // Starts empty; sortList replaces its items once a department list arrives.
        memberAdapter = new MemberAdapter(this, new ArrayList());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(memberAdapter);

        IpointCommon.showActivityTitle(this, activityLayout, "record", intentData.optString("activity_name"));
        // With a single school the member list loads at once for the user's school and the school
        // picker is hidden; otherwise the matching schools are fetched first and onResultArray
        // picks the first as the default.
        if (!IpointCommon.isMultiSchool()) {
            requestPointMgtList(userInfo.getSchoolNo());
            schoolText.setVisibility(View.GONE);
        } else {
            requestMatchSchool();
        }
        // Both stay hidden until data arrives: the review link is shown by getVerifyList when the
        // count is non-zero, and the check-all box by setItems when the list is not empty.
        verifyText.setVisibility(View.GONE);
        checkAll.setVisibility(View.GONE);
    }

    private void parseIntentData() {
        String data = getIntent().getStringExtra("data");
        try {
            // A missing or blank extra becomes an empty object, so later optBoolean and optString
            // calls return false and empty strings.
            if (StringUtil.isBlank(data)) {
                intentData = new JSONObject();
            } else {
                intentData = new JSONObject(data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void bindViews() {
        activityLayout = findViewById(R.id.linear_activity);
        countText1 = findViewById(R.id.tv_count1);
        countText2 = findViewById(R.id.tv_count2);
        verifyText = findViewById(R.id.tv_verify);
        schoolText = findViewById(R.id.tv_select_school);
        deptText = findViewById(R.id.tv_select_dept);
        checkAll = findViewById(R.id.checkBox_all);
        sendLayout = findViewById(R.id.linear_send);
        listTitleText = findViewById(R.id.tv_list_title);
        orderBy1Layout = findViewById(R.id.linear_orderby1);
        orderBy1Image = findViewById(R.id.img_orderby1);
        orderBy2Layout = findViewById(R.id.linear_orderby2);
        orderBy2Image = findViewById(R.id.img_orderby2);
        recyclerView = findViewById(R.id.recyclerView);
    }

    private void setupNavigationBar() {
        NavigationBar navBar = NavigationBar.newInstance();

        View.OnClickListener backListener = v -> onBackClicked(v);
        navBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, -1, backListener));
        navBar.setTitle("IPoint-點數管理");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft1 = fm.beginTransaction();
        // Adds the bar the first time and replaces it when the container already holds a fragment,
        // for example after recreation; commitAllowingStateLoss does not throw if state has
        // already been saved.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft1.add(R.id.modeltopLayout, navBar);
            ft1.commitAllowingStateLoss();
        } else {
            ft1.replace(R.id.modeltopLayout, navBar);
            ft1.commitAllowingStateLoss();
        }
    }

    private void onBackClicked(View v) {
        finishPage();
    }

    private void setupListeners() {
        // 待審核 & 學校 & 處室 & 批次給點 & 排序
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while a request's progress dialog is showing, so pickers and
                // sorts cannot act on data that is still loading.
                if (progressDialog.isShowing()) {
                    return;
                }

                Intent intent;
                switch (v.getId()) {

                    // Opens the review screen with the stored pending list and the current school.
                    case R.id.tv_verify: // 待審核
                        intent = new Intent(IpointPointMgtActivity.this, IpointPointVerifyActivity.class);
                        intent.putExtra("data", intentData.toString());
                        intent.putExtra("verifyList", verifyList.toString());
                        intent.putExtra("schno", schoolNo);
                        IpointPointMgtActivity.this.startActivity(intent);
                        break;

                    case R.id.tv_select_school: // 選擇學校
                        // Picker labels follow the order of schoolList, so the index "which"
                        // chosen in the dialog maps straight back to the same entry.
                        String[] items = new String[schoolList.length()];
                        for (int i = 0; i < schoolList.length(); i++) {
                            JSONObject school = schoolList.optJSONObject(i);
                            items[i] = school.optString("sname");
                        }

                        AlertDialog.Builder builder1 = new AlertDialog.Builder(IpointPointMgtActivity.this);
                        builder1
                                .setTitle("請選擇學校")
                                .setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Selecting a school updates the label and reloads that
                                        // school's departments; requestPointMgtList also stores
                                        // the new schoolNo.
                                        JSONObject school = schoolList.optJSONObject(which);
                                        schoolText.setText(school.optString("sname").concat("    ▼"));
                                        requestPointMgtList(school.optString("schno"));
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton("取消", null)
                                .show();
                        break;

                    case R.id.tv_select_dept: // 選擇處室
                        // Lists departments from the latest getPointmgtList reply in the same
                        // order, so "which" indexes deptList directly.
                        String[] items2 = new String[deptList.length()];
                        for (int i = 0; i < deptList.length(); i++) {
                            JSONObject dept = deptList.optJSONObject(i);
                            items2[i] = dept.optString("dept_name");
                        }

                        AlertDialog.Builder builder2 = new AlertDialog.Builder(IpointPointMgtActivity.this);
                        builder2
                                .setTitle("請選擇處室")
                                .setSingleChoiceItems(items2, -1, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        JSONObject dept = deptList.optJSONObject(which);
                                        JSONArray members = new JSONArray();
                                        // A department without a "list" key is treated as having
                                        // no members.
                                        if (dept.has("list")) {
                                            members = dept.optJSONArray("list");
                                        }

                                        List memberList = new ArrayList();
                                        for (int i = 0; i < members.length(); i++) {
                                            JSONObject member = members.optJSONObject(i);
                                            memberList.add(member);
                                        }

                                        // The selection is cleared and check-all unticked because
                                        // the rows from the previous department are no longer
                                        // shown.
                                        selectedList = new ArrayList();
                                        checkAll.setChecked(false);
                                        deptText.setText(dept.optString("dept_name").concat("    ▼"));
                                        // A newly picked department is always shown sorted by held
                                        // points ascending, the same default as the initial load.
                                        sortList(memberList, 3);
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton("取消", null)
                                .show();
                        break;

                    case R.id.linear_send: // 批次給點
                        showAddPointDialog();
                        break;

                    case R.id.linear_orderby1:
                        // Header 1 toggles used-points order: if header 2 is active (this icon is
                        // invisible), the first tap sorts descending (type 2); after that an
                        // ascending state switches to descending and a descending state to
                        // ascending (type 1).
                        if (orderBy1Image.getVisibility() == View.INVISIBLE){
                            sortList(memberAdapter.getItems(), 2);
                        } else if (orderBy1Asc) {
                            sortList(memberAdapter.getItems(), 2);
                        } else {
                            sortList(memberAdapter.getItems(), 1);
                        }
                        break;

                    case R.id.linear_orderby2:
                        // Header 2 toggles held-points order: from header 1, or from descending,
                        // it sorts ascending (type 3); from ascending it sorts descending (type
                        // 4).
                        if (orderBy2Image.getVisibility() == View.INVISIBLE){
                            sortList(memberAdapter.getItems(), 3);
                        } else if (orderBy2Asc) {
                            sortList(memberAdapter.getItems(), 4);
                        } else {
                            sortList(memberAdapter.getItems(), 3);
                        }
                        break;
                }
            }
        };

        verifyText.setOnClickListener(clickListener);
        schoolText.setOnClickListener(clickListener);
        deptText.setOnClickListener(clickListener);
        sendLayout.setOnClickListener(clickListener);

        orderBy1Layout.setOnClickListener(clickListener);
        orderBy2Layout.setOnClickListener(clickListener);

        // Check-all acts only on the rows currently shown: ticking adds each row not already
        // selected, unticking removes each of them.
        checkAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List list = memberAdapter.getItems();
                boolean isChecked = checkAll.isChecked();
                for (int i = 0; i < list.size(); i++) {
                    JSONObject member = (JSONObject) list.get(i);
                    if (isChecked) {
                        if (!selectedList.contains(member)){
                            selectedList.add(member);
                        }
                    } else {
                        selectedList.remove(member);
                    }
                }
                memberAdapter.refresh();
            }
        });
    }

    private void showAddPointDialog() {
        // Builds the batch grant dialog; its value is sent with every selected member in a single
        // newPoint request.
        View dialogView = LayoutInflater.from(IpointPointMgtActivity.this).inflate(R.layout.dialog_ipoint_new_point, null);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(IpointPointMgtActivity.this);
        alertDialog.setCancelable(true);
        alertDialog.setView(dialogView);
        final AlertDialog dialog = alertDialog.create();

        CardView lessLayout = dialogView.findViewById(R.id.cardview_less);
        CardView plusLayout = dialogView.findViewById(R.id.cardview_plus);
        EditText pointEdit = dialogView.findViewById(R.id.edit_point);
        CardView cancelLayout = dialogView.findViewById(R.id.cardview_cancel);
        CardView confirmLayout = dialogView.findViewById(R.id.cardview_confirm);

        // The amount starts at 1; the minus button does nothing at 1 or below, while the plus
        // button has no upper limit.
        pointEdit.setText("1");
        lessLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int point = Integer.parseInt(pointEdit.getText().toString());
                    if (point > 1) {
                        pointEdit.setText(String.valueOf(point - 1));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        plusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Non-numeric text makes parseInt throw; the exception is only logged and the
                    // text stays unchanged.
                    int point = Integer.parseInt(pointEdit.getText().toString());
                    pointEdit.setText(String.valueOf(point + 1));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        confirmLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the amount cannot be parsed, the click returns early, nothing is sent and the
                // dialog stays open.
                int point;
                try {
                    point = Integer.parseInt(pointEdit.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                JSONArray holdArray = new JSONArray();
                // One hold entry per selected member, tagged with the current schoolNo and role
                // "sch"; with nothing selected an empty hold_array is still sent.
                for (int i = 0; i < selectedList.size(); i++) {
                    JSONObject member = (JSONObject) selectedList.get(i);
                    try {
                        JSONObject data = new JSONObject();
                        data.put("hold_schno", schoolNo);
                        data.put("hold_role", "sch");
                        data.put("hold_posid", member.optString("pos_id"));
                        data.put("hold_posname", member.optString("pos_name"));
                        data.put("hold_idno", member.optString("idno"));
                        data.put("hold_name", member.optString("teaname"));

                        holdArray.put(data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The dialog closes right away; success or failure is reported later by the
                // newPoint branch of onResultArray.
                requestNewPoint(point, holdArray);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Sorts the given list in place, hands it to the adapter, and updates the header icons and
     * direction flags to match sortType (1 used ascending, 2 used descending, 3 held ascending, 4
     * held descending).
     */
    private void sortList(List list, final int sortType) {
        Collections.sort(list, new Comparator() {
            @Override
            public int compare(Object o, Object o1) {
                // The arguments are swapped on purpose: item1 is the second argument and item2 the
                // first, so "used2 - used1" means first minus second, which is ascending. For
                // example, with A used 3 and B used 5, compare(A, B) returns 3 - 5 = -2, so type 1
                // puts A first.
                JSONObject item1 = (JSONObject) o1;
                JSONObject item2 = (JSONObject) o;

                int used1 = item1.optInt("already_give_sum");
                int used2 = item2.optInt("already_give_sum");
                int hold1 = item1.optInt("hold_sum");
                int hold2 = item2.optInt("hold_sum");
                switch (sortType) {
                    case 1: // 使用點數由少到多
                        // Icon and flag updates run inside every comparison; if the list has fewer
                        // than two items the comparator never runs and they keep their previous
                        // state.
                        orderBy1Image.setVisibility(View.VISIBLE);
                        orderBy2Image.setVisibility(View.INVISIBLE);
                        orderBy1Image.setImageResource(R.drawable.icon_order_asc);
                        orderBy1Asc = true;
                        // Ties on used points fall back to held points ascending in both
                        // used-point orders.
                        if (used1 == used2){
                            return hold2 - hold1;
                        }
                        return used2 - used1;
                    case 2: // 使用點數由多到少
                        orderBy1Image.setVisibility(View.VISIBLE);
                        orderBy2Image.setVisibility(View.INVISIBLE);
                        orderBy1Image.setImageResource(R.drawable.icon_order_desc);
                        orderBy1Asc = false;
                        if (used1 == used2){
                            return hold2 - hold1;
                        }
                        return used1 - used2;
                    case 3: // 剩餘點數由少到多
                        orderBy1Image.setVisibility(View.INVISIBLE);
                        orderBy2Image.setVisibility(View.VISIBLE);
                        orderBy2Image.setImageResource(R.drawable.icon_order_asc);
                        orderBy2Asc = true;
                        // Ties on held points fall back to used points descending (o1 minus o) in
                        // both held-point orders.
                        if (hold1 == hold2){
                            return used1 - used2;
                        }
                        return hold2 - hold1;
                    case 4: // 剩餘點數由多到少
                        orderBy1Image.setVisibility(View.INVISIBLE);
                        orderBy2Image.setVisibility(View.VISIBLE);
                        orderBy2Image.setImageResource(R.drawable.icon_order_desc);
                        orderBy2Asc = false;
                        if (hold1 == hold2){
                            return used1 - used2;
                        }
                        return hold1 - hold2;
                }
                // Any other sortType compares as equal, which leaves the order unchanged because
                // Collections.sort is stable.
                return 0;
            }
        });
        // Passing the same list the adapter already holds (the header taps do this) still triggers
        // a redraw and recomputes the column width.
        memberAdapter.setItems(list);
    }


    // Api Request
    private void requestMatchSchool() {
        // Fetches the schools linked to this activity; only called in multi-school mode, and its
        // reply starts the first member-list load.
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject data = new JSONObject();
            data.put("method", "getMatchSchool");
            data.put("activity_uuid", intentData.optString("uuid"));

            IpointApi api = new IpointApi(this);
            api.selectPointmgt("getMatchSchool", appGlobals.getTargetUrlBase(), data, userInfo.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the two point-type totals shown in countText1 and countText2.
     */
    private void requestPointByType() {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject data = new JSONObject();
            data.put("method", "getPointByType");
            data.put("activity_uuid", intentData.optString("uuid"));

            IpointApi api = new IpointApi(this);
            api.selectPointmgt("getPointByType", appGlobals.getTargetUrlBase(), data, userInfo.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestPointMgtList(String schno) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            // schoolNo is stored before the request is sent, so it already holds the new school
            // while the reply is pending and for the grant that follows.
            schoolNo = schno;
            JSONObject data = new JSONObject();
            data.put("method", "getPointmgtList");
            data.put("activity_uuid", intentData.optString("uuid"));
            data.put("schno", schno);

            IpointApi api = new IpointApi(this);
            api.selectPointmgt("getPointmgtList", appGlobals.getTargetUrlBase(), data, userInfo.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the applications awaiting review; the reply sets verifyList and the link text.
     */
    private void requestVerifyList() {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject data = new JSONObject();
            data.put("method", "getVerifyList");
            data.put("activity_uuid", intentData.optString("uuid"));

            IpointApi api = new IpointApi(this);
            api.selectPointmgt("getVerifyList", appGlobals.getTargetUrlBase(), data, userInfo.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the amount and the hold entries; the reply is handled by the "newPoint" branch of
     * onResultArray.
     */
    private void requestNewPoint(int point, JSONArray holdArray) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject data = new JSONObject();
            data.put("method", "newPoint");
            data.put("activity_uuid", intentData.optString("uuid"));
            data.put("point", point);
            data.put("hold_array", holdArray);


            IpointApi api = new IpointApi(this);
            api.insertPointmgt("newPoint", appGlobals.getTargetUrlBase(), data, userInfo.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Error callback: shows the server's "message" or a generic string in an alert.
     */
    @Override
    public void onResult(JSONObject para, String msg) {
        progressDialog.dismiss();
        try {
            String errorMsg = para.has("message") ? para.getString("message") : getString(R.string.unkoown_error);
            // Keeps only the text after the first colon, so "code:text" becomes "text"; with no
            // colon, indexOf gives -1 and the whole string is kept.
            errorMsg = errorMsg.substring(errorMsg.indexOf(":") + 1);

            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(errorMsg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResultArray(JSONArray para, String ApiName, JSONObject extra) {
        AppLog.debug(tag, "ApiName = " + ApiName + " para = " + para + " extra = " + extra);

        progressDialog.dismiss();
        switch (ApiName) {
            case "getMatchSchool":
                // The first school becomes the default and its member list loads at once; an empty
                // reply leaves the label and the list unchanged.
                schoolList = para;
                if (para.length() > 0) {
                    JSONObject school = schoolList.optJSONObject(0);
                    schoolText.setText(school.optString("sname").concat("    ▼"));
                    requestPointMgtList(school.optString("schno"));
                }
                break;

            case "getPointByType":
                // Only the first row is read; missing sums show as 0 because optInt defaults to 0.
                if (para.length() > 0) {
                    JSONObject object = para.optJSONObject(0);
                    int count1 = object.optInt("type1_sum");
                    int count2 = object.optInt("type2_sum");
                    countText1.setText(String.valueOf(count1));
                    countText2.setText(String.valueOf(count2));
                }
                break;

            case "getVerifyList":
                // Shows "共N筆申請待審核 >" with the number of pending applications, or hides the link
                // when there are none.
                verifyList = para;
                if (para.length() > 0) {
                    verifyText.setText(String.format("共%s筆申請待審核 >", para.length()));
                    verifyText.setVisibility(View.VISIBLE);
                } else {
                    verifyText.setVisibility(View.GONE);
                }
                break;

            case "getPointmgtList":
                // The whole department array is kept for the picker, and the first department is
                // shown by default, with the same selection reset and held-ascending sort as a
                // manual pick.
                deptList = para;
                if (deptList.length() > 0) {
                    JSONObject dept = deptList.optJSONObject(0);
                    JSONArray memberArray = dept.optJSONArray("list");
                    if (memberArray == null) {
                        memberArray = new JSONArray();
                    }
                    List memberList = new ArrayList();
                    for (int i = 0; i < memberArray.length(); i++) {
                        JSONObject member = memberArray.optJSONObject(i);
                        memberList.add(member);
                    }

                    selectedList = new ArrayList();
                    checkAll.setChecked(false);
                    deptText.setText(dept.optString("dept_name").concat("    ▼"));
                    sortList(memberList, 3);
                }
                break;


            case "newPoint":
                // A positive "value" in the first row means success and reloads the current
                // school's list so held and used points refresh; otherwise the message comes from
                // extra's "msg", or a default text if it has none.
                int value = para.optJSONObject(0).optInt("value");
                if (value > 0) {
                    Toast.makeText(this, "批次給點成功", Toast.LENGTH_SHORT).show();
                    requestPointMgtList(schoolNo);
                } else {
                    Toast.makeText(this, extra.optString("msg", "批次給點失敗"), Toast.LENGTH_SHORT).show();
                }
                break;
        }

    }

    public void finishPage() {
        finish();
    }


    /**
     * Inner adapter, so rows can read and change the activity's selectedList, schoolNo and
     * intentData directly and update the check-all box.
     */
    public class MemberAdapter extends RecyclerView.Adapter {

        private final LayoutInflater inflater;
        private List items;
        /**
         * Width given to each row's held-points text so it lines up with header 2; taken from that
         * header's layout in setItems.
         */
        private int itemWidth;

        public MemberAdapter(Context context, List items) {
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_ipoint_point_mgt, parent, false);
            return new MemberViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Rows are the raw member JSONObjects, read with opt* calls so missing fields become
            // empty strings or 0.
            JSONObject item = (JSONObject) items.get(position);
            MemberViewHolder memberHolder = (MemberViewHolder) holder;

            try {
                String teaName = item.optString("teaname");
                String idno = item.optString("idno");
                int teaId = item.optInt("teaid");
                String posId = item.optString("pos_id");
                String posName = item.optString("pos_name");
                int usePoint = item.optInt("already_give_sum");
                int holdPoint = item.optInt("hold_sum");

                // The photo URL is built from the target base URL, the current schoolNo and the
                // member idno; Glide shows the default account icon if loading fails.
                String photoUrl = String.format("%s/central/%s/photoes/people/%s.jpg", appGlobals.getTargetUrlBase(), schoolNo, idno);
                Glide.with(IpointPointMgtActivity.this)
                        .load(photoUrl)
                        .error(R.drawable.icon_account_default)
                        .into(memberHolder.photo);

                memberHolder.holdText.setWidth(itemWidth);
                memberHolder.nameText.setText(String.format("%s %s", posName, teaName));
                memberHolder.usedText.setText(String.valueOf(usePoint));
                memberHolder.holdText.setText(String.valueOf(holdPoint));
                // Each bind sets the tick from the selection list, because recycled holders keep
                // the previous row's state.
                memberHolder.checkBox.setChecked(selectedList.contains(item));

                memberHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggles this member in or out of the selection.
                        if (selectedList.contains(item)){
                            selectedList.remove(item);
                        } else {
                            selectedList.add(item);
                        }

                        // Check-all is ticked only when the number of selected members equals the
                        // number of rows shown.
                        checkAll.setChecked(selectedList.size() == items.size());
                        notifyDataSetChanged();
                    }
                });

                // Tapping a row opens that member's point record for the current school.
                memberHolder.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(IpointPointMgtActivity.this, IpointPointRecordActivity.class);
                        intent.putExtra("data", intentData.toString());
                        intent.putExtra("idno", idno);
                        intent.putExtra("schno", schoolNo);
                        IpointPointMgtActivity.this.startActivity(intent);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public List getItems() {
            return items;
        }

        public void refresh() {
            notifyDataSetChanged();
        }

        /**
         * Replaces the rows and redraws; check-all appears once a non-empty list arrives but is
         * not hidden again here for an empty one.
         */
        public void setItems(List items) {
            this.items = items;
            notifyDataSetChanged();
            if (items.size() > 0) {
                checkAll.setVisibility(View.VISIBLE);
            }

            // Reads the header width after the redraw request; bind then applies it to each
            // held-points text.
            itemWidth = orderBy2Layout.getWidth();
        }


        /**
         * Holds the row views looked up once per inflated row, so bind does not search the layout
         * again.
         */
        class MemberViewHolder extends RecyclerView.ViewHolder {

            LinearLayout layout;
            CheckBox checkBox;
            RoundedImageView photo;
            AlleTextView nameText, usedText, holdText;

            MemberViewHolder(View itemView) {
                super(itemView);

                layout = itemView.findViewById(R.id.layout);
                checkBox = itemView.findViewById(R.id.checkBox);
                photo = itemView.findViewById(R.id.img_pic);
                nameText = itemView.findViewById(R.id.tv_name);
                usedText = itemView.findViewById(R.id.tv_point_used);
                holdText = itemView.findViewById(R.id.tv_point_hold);
            }
        }
    }
}
