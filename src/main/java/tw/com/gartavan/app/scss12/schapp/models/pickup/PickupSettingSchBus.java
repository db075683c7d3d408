/*
 * Lets the user pick which students ride the school bus for a chosen semester and set the bus
 * departure time, showing students grouped by class. initialize builds the semester labels, wires
 * the views and adapter, then calls loadSchBus; server replies arrive in onResultArray, switched
 * on the api name, where getSchBus data goes through bindSchBusData into BusGroupAdapter as one
 * JSON group per class. Tapping a student tag flips that student's status in the shared JSON and
 * records the net change in selectedIds and statusMap, which saveSettings turns into comma lists
 * for saveSchBus. The time picker sends its value right away through saveOutTime, and every save
 * reply triggers a reload that clears the pending changes.
 */
package tw.com.gartavan.app.scss12.schapp.models.pickup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.SchoolApi;
import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.AccountManager;
import app.core2.SemesterStore;
import app.core2.TeacherClassStore;
import app.listener.UploadResultListener;

import base.BaseActivity;

import user.SemesterTerm;
import user.UserInfo;

import flow.FlowViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.flowLayout.TagAdapter;
import tw.com.gartavan.app.scss12.schapp.tools.flowLayout.TagFlowLayout;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class PickupSettingSchBus extends BaseActivity implements UploadResultListener {

    /**
     * Simple class name used as the log tag, taken as the text after the last dot, e.g.
     * "a.b.PickupSettingSchBus" gives "PickupSettingSchBus".
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    // init
    private AppGlobals appGlobals;
    private UserInfo userInfo;
    private ProgressDialog loadingDialog;

    // view
    private LinearLayout seyearLayout;
    private LinearLayout timeLayout;
    private AlleTextView seyearText;
    private AlleTextView timeText;
    private AlleTextView noDataText;
    private RecyclerView recyclerView;

    // data
    private List semesterList = new ArrayList<SemesterTerm>();
    /**
     * A slot stays null when a term's sesem is neither "1" nor "2".
     */
    private String[] semesterLabels = new String[0];
    /**
     * seyear and sesem name the semester sent with getSchBus and setSchBusOutTime; they start as
     * the user's current semester and change through the choice dialog.
     */
    private String seyear;
    private String sesem;
    /**
     * Ids, as strings, of students whose status was toggled since the last load; a second tap
     * removes the id, so only net changes stay here, and every getSchBus reply resets it.
     */
    private List selectedIds = new ArrayList<String>();
    /**
     * Maps each id in selectedIds to the status ("1" or "2") it should be saved with.
     */
    private HashMap statusMap = new HashMap<String, String>();

    // adapter
    private BusGroupAdapter groupAdapter;

    /**
     * Order matters: views must be bound before listeners are attached and the header text is set,
     * and the adapter must exist before loadSchBus because its reply calls groupAdapter.setItems.
     */
    private void initialize() {

        appGlobals = AppGlobals.getInstance();
        userInfo = AccountManager.getInstance(this).getCurrentUser();

        loadingDialog = new ProgressDialog(this);

        bindViews();
        // setup top navigation bar
        setupNavigationBar();
        bindClickListeners();

        semesterList = SemesterStore.getInstance(PickupSettingSchBus.this).getAll();
        semesterLabels = new String[semesterList.size()];

        seyear = userInfo.getSchoolYear();
        sesem = userInfo.getSemester();
        for (int i=0; i<semesterList.size(); i++) {
            SemesterTerm semester = (SemesterTerm) semesterList.get(i);
            String year = semester.getSeyear();
            String sem = semester.getSesem();
            // "上" marks the first term and "下" the second, e.g. year 112 with sesem "1" gives "112
            // 上".
            if (sem.equals("1")) {
                semesterLabels[i] = String.format("%s 上", year);
            } else if (sem.equals("2")) {
                semesterLabels[i] = String.format("%s 下", year);
            }
            // The header shows the label of the term matching the user's semester; if none
            // matches, it keeps the layout's default text.
            if (year.equals(seyear) && sem.equals(sesem)) {
                seyearText.setText(semesterLabels[i]);
            }
        }

        // Starts empty; rows arrive later through setItems once getSchBus returns.
        groupAdapter = new BusGroupAdapter(this, new ArrayList<>());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(groupAdapter);

        loadSchBus();
    }

    /**
     * Each item is a JSONObject group with title, count, fold and normal, where normal is the JSON
     * array of that class's student rows shown as tags.
     */
    public class BusGroupAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private List items;

        public BusGroupAdapter(Context context, List items) {

            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.activity_pickup_setting_sch_bus_item, parent, false);
            return new GroupViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            JSONObject item = (JSONObject) items.get(position);
            GroupViewHolder viewHolder = (GroupViewHolder) holder;

            String title = (item.has("title")) ? item.optString("title") : "";
            // count is the number of status "1" students computed in bindSchBusData when the data
            // was loaded.
            int count = item.optInt("count");
            boolean fold = item.optBoolean("fold");
            JSONArray normal = (item.has("normal")) ? item.optJSONArray("normal") : new JSONArray();

            viewHolder.titleText.setText(title);
            viewHolder.countText.setText(count + "人");
            // Folded groups hide their tags and show a right chevron; bindSchBusData creates every
            // group folded.
            if (fold) {
                viewHolder.tagFlow.setVisibility(View.GONE);
                viewHolder.iconView.setImageResource(R.drawable.icon_chevron_right);
            } else {
                viewHolder.tagFlow.setVisibility(View.VISIBLE);
                viewHolder.iconView.setImageResource(R.drawable.icon_chevron_down);
            }

            // optJSONObject returns the objects stored in the group's array, so status changes
            // written in onSelected land in items and survive later rebinds.
            List labels = new ArrayList<JSONObject>();
            for (int i=0; i<normal.length(); i++) {
                labels.add(normal.optJSONObject(i));
            }

            TagAdapter tagAdapter = new TagAdapter(labels) {
                @Override
                public View getView(FlowViewHolder parent, int position, Object item) {
                    return createItemView(parent, position, (JSONObject) item);
                }

                @Override
                public void onSelected(int position, View view) {
                    super.onSelected(position, view);
                    try {
                        int id = ((JSONObject)labels.get(position)).optInt("id");
                        String status = ((JSONObject)labels.get(position)).optString("status");
                        if (selectedIds.contains(String.valueOf(id))) {
                            selectedIds.remove(String.valueOf(id));
                            statusMap.remove(String.valueOf(id));
                        } else {
                            selectedIds.add(String.valueOf(id));
                            if (status.equals("1")) {
                                statusMap.put(String.valueOf(id), "2");
                            } else {
                                statusMap.put(String.valueOf(id), "1");
                            }
                        }

                        // The JSON status is flipped in both branches so the redraw shows the new
                        // state.
                        if (status.equals("1")) {
                            ((JSONObject)labels.get(position)).put("status", "2");
                        } else {
                            ((JSONObject)labels.get(position)).put("status", "1");
                        }
                        // Rebinds every group, which rebuilds each TagAdapter from the updated
                        // JSON.
                        refresh();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Status "1" draws white text on a green stroke with the check icon; any other
                // status draws grey text on a grey stroke with no icon.
                public View createItemView(FlowViewHolder parent, int position, JSONObject item) {

                    View view = inflater.inflate(R.layout.activity_guard_item, parent, false);
                    LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout);
                    ImageView iconView = (ImageView) view.findViewById(R.id.img);
                    AlleTextView stdnameText = (AlleTextView) view.findViewById(com.youth.banner.R.id.text);

                    String stdname = (item.has("stdname")) ? item.optString("stdname") : "";
                    String status = (item.has("status")) ? item.optString("status") : "";

                    iconView.setImageResource(R.drawable.icon_correct);
                    stdnameText.setText(stdname);
                    if (status.equals("1")) {
                       stdnameText.setTextColor(Color.parseColor("#ffffff"));
                       iconView.setVisibility(View.VISIBLE);
                       layout.setBackgroundResource(R.drawable.pub_btn_green_stroke3);
                    } else {
                        stdnameText.setTextColor(Color.parseColor("#898989"));
                        iconView.setVisibility(View.GONE);
                        layout.setBackgroundResource(R.drawable.pub_btn_grey_stroke4);
                    }

                    return view;
                }
            };

            viewHolder.tagFlow.setAdapter(tagAdapter);
            // Tapping the group header flips fold for this row's JSON item and redraws; the fold
            // value captured at bind time is the one negated.
            viewHolder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // fold
                    try {
                        ((JSONObject) items.get(position)).put("fold", !fold);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    refresh();
                }
            });

        }

        /**
         * Redraws the current items, unlike setItems, which swaps the list first.
         */
        public void refresh() {
            AppLog.debug(tag, "list = " + items);
            notifyDataSetChanged();
        }

        public void setItems(List items) {
            this.items = items;
            AppLog.debug(tag, "list = " + items);
            notifyDataSetChanged();
        }

        /**
         * Holds the group row's header layout, title, count, chevron and the tag container.
         */
        class GroupViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            AlleTextView titleText, countText;
            ImageView iconView;
            TagFlowLayout tagFlow;

            GroupViewHolder(View itemView) {
                super(itemView);
                layout = (LinearLayout) itemView.findViewById(R.id.layout);
                titleText = (AlleTextView) itemView.findViewById(com.youth.banner.R.id.title);
                countText = (AlleTextView) itemView.findViewById(R.id.count);
                iconView = (ImageView) itemView.findViewById(com.youth.banner.R.id.icon);
                tagFlow = (TagFlowLayout) itemView.findViewById(R.id.tagFlowLayout);
            }
        }
    }


    /** button click listener */
    private void onBackClicked(View v) {
        confirmExit();
    }

    private void onSaveClicked(View v) {
        saveSettings();
    }

    private void showTimePicker() {
        // Opens at 17:00 in 24-hour mode; the picked time is sent at once through saveOutTime
        // rather than waiting for the save button.
        TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {

                AppLog.debug(tag, "hourOfDay = " + hourOfDay);
                AppLog.debug(tag, "minute = " + minute);
                String hourStr = String.valueOf(hourOfDay);
                String minStr = String.valueOf(minute);
                // Zero-pads to the four-character HHmm form, e.g. 7:05 becomes "0705", which
                // bindSchBusData later splits back into "07:05".
                if (hourOfDay < 10) hourStr = "0" + hourStr;
                if (minute < 10)    minStr = "0" + minStr;
                saveOutTime(hourStr + minStr);

            }
        }, 17, 0, true);
        timePickerDialog.show();
    }

    /* dialog */
    private void showMessageDialog(String title, String content) {

        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(content)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    private void showChoiceDialog(String title, String content, String[] items) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(title);

        // No item is preselected; which indexes semesterList as well as the labels, so picking a
        // term switches seyear and sesem and reloads, and the reload's reply discards any pending
        // toggles.
        alertDialogBuilder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                SemesterTerm data = (SemesterTerm) semesterList.get(which);
                seyearText.setText(items[which]);
                seyear = data.getSeyear();
                sesem = data.getSesem();

                loadSchBus();
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.cancel, null);
        alertDialogBuilder.show();
    }

    /* api */
    protected void loadSchBus() {
        // The loading dialog stays up until onResult or onResultArray dismisses it, and while it
        // shows, the header click listener ignores taps.
        loadingDialog.setMessage(getResources().getString(R.string.loading));
        loadingDialog.show();

        try {

            JSONObject para = new JSONObject();
            para.put("method", "getSchBus");
            para.put("seyear", seyear);
            para.put("sesem", sesem);

            SchoolApi schoolApi = new SchoolApi(PickupSettingSchBus.this);
            schoolApi.query("getSchBus", appGlobals.getTargetUrlBase(), para, appGlobals.getAccessToken());

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * status1 and status2 are comma-separated id lists to set to status 1 and 2; saveSettings
     * passes null for an empty list, and org.json drops a key put with a null value.
     */
    protected void saveSchBus(String status1, String status2) {
        loadingDialog.setMessage(getResources().getString(R.string.loading));
        loadingDialog.show();

        try {

            JSONObject para = new JSONObject();
            para.put("method", "setSchBus");
            para.put("ids_status_1", status1);
            para.put("ids_status_2", status2);

            SchoolApi schoolApi = new SchoolApi(PickupSettingSchBus.this);
            schoolApi.update("setSchBus", appGlobals.getTargetUrlBase(), para, appGlobals.getAccessToken());

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * time is the four-character HHmm string, saved for the currently selected semester.
     */
    protected void saveOutTime(String time) {
        loadingDialog.setMessage(getResources().getString(R.string.loading));
        loadingDialog.show();

        try {

            JSONObject para = new JSONObject();
            para.put("method", "setSchBusOutTime");
            para.put("seyear", seyear);
            para.put("sesem", sesem);
            para.put("out_time", time);

            SchoolApi schoolApi = new SchoolApi(PickupSettingSchBus.this);
            schoolApi.update("setSchBusOutTime", appGlobals.getTargetUrlBase(), para, appGlobals.getAccessToken());

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The left chevron routes to the back handling and the right confirm icon to saving.
     */
    private void setupNavigationBar() {

        float margin = getResources().getDimension(R.dimen.margin_plus_half);
        NavigationBar navigationBar = NavigationBar.newInstance();

        View.OnClickListener onClickListener1 = view -> onBackClicked(view);
        View.OnClickListener onClickListener2 = view -> onSaveClicked(view);

        ImageView icon_left = NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, Color.WHITE, onClickListener1);
        ImageView icon_right = NavigationBar.createButton(this, R.drawable.icon_confirm_white, null, null, Color.WHITE, onClickListener2);

        navigationBar.setTitle("設定搭乘校車學生");
        navigationBar.setLeftView(icon_left);
        navigationBar.setRightView(icon_right, margin);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Adds the bar when the container is empty and replaces the existing fragment otherwise,
        // so only one bar is kept.
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            fragmentTransaction.add(R.id.modeltopLayout, navigationBar);
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, navigationBar);
        }
        fragmentTransaction.commit();
    }

    /** bind data */
    private void bindViews() {
        seyearLayout = (LinearLayout) findViewById(R.id.seyearLayout);
        timeLayout = (LinearLayout) findViewById(R.id.timeLayout);
        seyearText = (AlleTextView) findViewById(R.id.seyearText);
        timeText = (AlleTextView) findViewById(R.id.timeText);
        noDataText = (AlleTextView) findViewById(R.id.nodata);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    }

    /**
     * Splits the rows into groups of consecutive rows sharing year and classno, so rows must
     * arrive ordered by class. Example: rows for classes A, A, B give group A with two members at
     * i == 2 and group B from the last-row branch. The caller only passes a non-empty array, since
     * row 0 is read without a null check.
     */
    private void bindSchBusData(JSONArray data) {

        List schBusList = new ArrayList<JSONObject>();

        String memberYear = "";
        String memberClassno = "";
        String outTime = "";
        JSONArray normalList = new JSONArray();
        int count = 0;

        JSONObject member1 = data.optJSONObject(0);
        String year = (member1.has("year")) ? member1.optString("year") : "";
        String classno = (member1.has("classno")) ? member1.optString("classno") : "";
        // The departure time is read from the first row only.
        outTime = (member1.has("out_time")) ? member1.optString("out_time") : "";

        if (outTime.equals("")) {
            timeText.setText("未設定乘車時間");
        } else {
            // Expects the HHmm form, e.g. "1730" shows as "乘車時間 17:30".
            timeText.setText(String.format("乘車時間 %s:%s", outTime.substring(0, 2), outTime.substring(2)));
        }

        for (int i=0; i<data.length(); i++) {

            JSONObject member = data.optJSONObject(i);
            memberYear = (member.has("year")) ? member.optString("year") : "";
            memberClassno = (member.has("classno")) ? member.optString("classno") : "";
            String status = (member.has("status")) ? member.optString("status") : "";

            // A change of class emits the group collected so far, then starts a new one for the
            // current row's class.
            if (!year.equals(memberYear) || !classno.equals(memberClassno)) {
                // new one
                // add old one
                JSONObject groupData = new JSONObject();
                try {
                    // The title is looked up by concatenating year and classno.
                    groupData.put("title", TeacherClassStore.getInstance(this).getClassName(year + classno));
                    groupData.put("count", count);
                    groupData.put("fold", true);
                    groupData.put("normal", normalList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                schBusList.add(groupData);

                // create new one
                year = memberYear;
                classno = memberClassno;
                normalList = new JSONArray();
                count = 0;
            }

            // add normal
            normalList.put(member);
            // Only members with status "1" are counted.
            if (status.equals("1")) {
                count++;
            }

            // add last one
            if (i == data.length() - 1) {
                JSONObject groupData = new JSONObject();
                try {
                    groupData.put("title", TeacherClassStore.getInstance(this).getClassName(year + classno));
                    groupData.put("count", count);
                    groupData.put("fold", true);
                    groupData.put("normal", normalList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                schBusList.add(groupData);
            }

        }

        AppLog.debug(tag, "schBusList = " + schBusList);
        groupAdapter.setItems(schBusList);
    }

    /** bind click listener*/
    private void bindClickListeners() {

        // One listener serves both header rows and ignores taps while a request is in progress.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // loading
                if (loadingDialog.isShowing()) return;

                int id = v.getId();
                if (id == R.id.seyearLayout) {
                    showChoiceDialog("選擇學年期", "", semesterLabels);
                } else if (id == R.id.timeLayout) {
                    showTimePicker();
                }
            }
        };


        seyearLayout.setOnClickListener(onClickListener);
        timeLayout.setOnClickListener(onClickListener);
    }

    /** override */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppGlobals.getInstance().pushActivity(this);
        setContentView(R.layout.activity_pickup_setting_sch_bus);
        // Runs after setContentView because initialize looks up the views in that layout.
        initialize();
    }

    @Override
    public void onResultArray(JSONArray para, String apiName, JSONObject extra) {

        AppLog.debug(tag, "ApiName = "+ apiName + " para = " + para + " extra = " + extra);
        loadingDialog.dismiss();

        switch (apiName) {

            case "getSchBus":
                // Fresh data replaces the JSON the pending changes referred to, so both pending
                // collections are reset.
                selectedIds = new ArrayList<String>();
                statusMap = new HashMap<String, String>();
                if (para.length() > 0) {
                    bindSchBusData(para);
                    noDataText.setVisibility(View.GONE);
                } else {
                    groupAdapter.setItems(new ArrayList<JSONObject>());
                    // Restores the unset label, which saveSettings checks before allowing a save.
                    timeText.setText("未設定乘車時間");
                    noDataText.setVisibility(View.VISIBLE);
                }
                break;

            case "setSchBus":
            // Both updates treat a value above zero as success; otherwise the reply's msg is shown
            // if present, else a failure toast. Either way the list reloads to match the server
            // and clears pending changes.
            case "setSchBusOutTime":
                JSONObject resultData = para.optJSONObject(0);
                int value = resultData.optInt("value");
                if (value > 0) {
                    Toast.makeText(PickupSettingSchBus.this, "修改成功", Toast.LENGTH_SHORT).show();
                } else {
                    if (extra.has("msg")) {
                        String msg = extra.optString("msg");
                        showMessageDialog("提示", msg);
                    } else {
                        Toast.makeText(PickupSettingSchBus.this, "修改失敗", Toast.LENGTH_SHORT).show();
                    }
                }
                loadSchBus();
                break;
        }
    }

    @Override
    public void onResult(JSONObject para, String apiName) {

        try {
            loadingDialog.dismiss();
            String message = (para.has("message")) ? para.getString("message") : getString(R.string.unkoown_error);
            // Keeps the text after the first colon, e.g. "E01:Token expired" becomes "Token
            // expired"; with no colon indexOf gives -1, so the whole message stays.
            message = message.substring(message.indexOf(":") + 1);
            showMessageDialog(getString(R.string.error), message);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveSettings() {

        // A save needs a departure time, detected by comparing the time text to the unset label.
        if (timeText.getText().toString().equals("未設定乘車時間")) {
            showMessageDialog("提示", "未設定乘車時間");
            return;
        }

        String status1 = "";
        String status2 = "";
        // Each id is prefixed with a comma, e.g. id 3 set to "1" and id 8 set to "2" give ",3" and
        // ",8"; any id whose mapped status is not "1", or is missing, goes to status2.
        for (int i=0; i<selectedIds.size(); i++) {
            String studentId = (String) selectedIds.get(i);
            String status = (String) statusMap.get(studentId);
            if (status != null && status.equals("1")) {
                status1 = status1.concat("," + studentId);
            } else {
                status2 = status2.concat("," + studentId);
            }
        }

        // With no pending changes, nothing is sent and no dialog opens.
        if (status1.length() > 0 || status2.length() > 0) {
            // copies for use inside the dialog listener
            final String savedStatus1 = status1;
            final String savedStatus2 = status2;
            new AlertDialog.Builder(PickupSettingSchBus.this)
                    .setTitle("提示")
                    .setMessage("是否儲存設定"+"(設定將在隔日生效)")
                    .setCancelable(true)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // substring(1) drops the leading comma, e.g. ",3,9" becomes "3,9".
                            saveSchBus(savedStatus1.length()>0? savedStatus1.substring(1) : null, savedStatus2.length()>0? savedStatus2.substring(1): null);
                        }
                    })
                    .show();

        }
    }

    public void confirmExit() {
        // The discard warning appears only when toggles are pending; otherwise the screen closes
        // at once.
        if (selectedIds.size() > 0) {
            new AlertDialog.Builder(PickupSettingSchBus.this)
                    .setTitle("提示")
                    .setMessage("尚未儲存設定，確定返回並遺失所有設定？")
                    .setCancelable(true)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();
        } else {
            finish();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press (repeat count 0) goes through confirmExit and is consumed; other
        // keys take the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            confirmExit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


}
