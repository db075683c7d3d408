/*
 * Shows on-duty teacher assignments at pickup places for the date chosen in a date bar, and lets
 * the user add or delete them. On create it loads the current user and departments, builds the top
 * bar and date bar, then requests the open places. The getPlace response fills placeMap with a
 * color per place and then asks for the duty list of today. Each server call shows the shared
 * loading dialog and answers through onResultArray, whose switch on the api name refreshes the
 * list, reloads after an add, or reloads the date bar after a delete. The add dialog collects a
 * place tag, a department then a teacher from local stores, and a start and end date, and sends
 * the kept days of that range in one request. Row delete icons go through DeleteClickListener and
 * ConfirmDeleteListener back to requestDeleteOnDuty.
 */
package tw.com.gartavan.app.scss12.schapp.models.pickup;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.SchoolApi;
import app.core.ApiErrorListener;
import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.AccountManager;
import app.core2.ChildAdapter;
import app.core2.ContactRepository;
import app.core2.DeptPositionStore;
import app.core2.TeacherClassStore;
import app.date.DateTools;
import app.listener.UploadResultListener;

import base.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import user.Department;
import user.ClassInfo;
import user.ContactInfo;
import user.DeptPosition;
import user.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.ModelDatebar;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.flowLayout.TagAdapter;
import tw.com.gartavan.app.scss12.schapp.tools.flowLayout.TagFlowLayout;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import flow.FlowViewHolder;

public class PickupSettingOnDuty extends BaseActivity implements UploadResultListener, ApiErrorListener {
   /**
    * Keeps only the text after the last dot of the class name, so "a.b.PickupSettingOnDuty"
    * becomes "PickupSettingOnDuty"; used as the log tag.
    */
   private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private AppGlobals appSession;
    private UserInfo accountInfo;
    private ProgressDialog loadingDialog;
    /**
     * Maps each place id, as a String, to its place JSONObject with an added colorCode; rows look
     * up their pickup_place_id here, so it must be filled before the duty list binds.
     */
    private final HashMap placeMap = new HashMap();
    private DutyAdapter adapter;
    private LayoutInflater inflater;
    private RecyclerView recyclerView;
    /**
     * Place colors cycle through these six by the place's index in the getPlace response.
     */
    private final String[] colorCodes = new String[]{"#428AC7", "#2BC193", "#F4B60E", "#AE7DE8", "#ED77A9", "#FC9835"};
    // Dialog用图件
    private AlertDialog dialog;
    private ModelDatebar dateBar;
    private TagFlowLayout tagFlowLayout;
    private RelativeLayout deptLayout;
    private RelativeLayout personLayout;
    private LinearLayout sdateLayout;
    private LinearLayout edateLayout;
    private AlleTextView deptText;
    private AlleTextView personText;
    private AlleTextView sdateText;
    private AlleTextView edateText;
    private AlleTextView cancelText;
    private AlleTextView confirmText;
    private AlleTextView noDataText;

    private String selectedDate;
    private ContactInfo selectedTeacher;
    /**
     * An empty string means no place has been picked; it holds the place's int id as text once a
     * tag is selected.
     */
    private String selectedPlaceId = "";
    /**
     * Dates are kept as yyyyMMdd strings; openAddDialog clears them to "" and buildAddDialog sets
     * both to today.
     */
    private String startDate;
    private String endDate;
    /**
     * The choice dialogs return a position, and that position indexes straight into these lists,
     * so the label arrays must be built in the same order.
     */
    private List deptList = new ArrayList();
    private List personList = new ArrayList();
    private JSONArray pickupPlaces = new JSONArray();

    /**
     * Builds a quoted, comma-separated list of the position ids that belong to the department, for
     * example positions P1 and P2 give 'P1','P2', and loads the contacts holding those positions
     * in the user's school.
     */
    private void loadPersonList(String deptId) {
        List list = DeptPositionStore.getInstance(this).getAll();
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            DeptPosition position =  (DeptPosition)list.get(i);
            if (position.getDeptId().equals(deptId)) {
                stringBuilder
                        .append("'")
                        .append(position.getPosId())
                        .append("',");
            }
        }
        String posIdList = stringBuilder.toString();
        // Drops the trailing comma; with no matching position the list stays empty and is passed
        // on as "".
        if (!posIdList.equals("")) {
            posIdList = posIdList.substring(0, posIdList.length() - 1);
        }
        // Replaces the list wholesale, so the person picker shows only contacts of the last chosen
        // department.
        personList = ContactRepository.getInstance(this).findByPosIds(posIdList, accountInfo.getSchoolNo());
    }

    /**
     * Order matters: the views must be found before the adapter is attached to recyclerView, and
     * places are requested last because their response is what starts the first duty list request.
     */
    private void init() {
        appSession = AppGlobals.getInstance();
        accountInfo = AccountManager.getInstance(this).getCurrentUser();
        loadingDialog = new ProgressDialog(this);

        deptList = ChildAdapter.getInstance(this).getDepartments();

        inflater = LayoutInflater.from(this);
        findViews();
        setupNavigationBar();
        setupDateBar();
        setupFooter();

        adapter = new DutyAdapter(this, new ArrayList());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        requestPlaceList();
    }

    private void onBackClicked(View v) {
        goBack();
    }

    private void onAddClicked(View v) {
        openAddDialog();
    }

    /**
     * Always opens on today rather than the date already chosen; type picks which of the two dates
     * the result is stored in.
     */
    private void showDatePicker(String type) {
        String currentDate = DateTools.currentTimestamp(8);
        int year = Integer.parseInt(currentDate.substring(0, 4));
        // DatePickerDialog counts months from zero, so the month taken from the timestamp is
        // lowered by one here and raised again in onDateSet.
        int month = Integer.parseInt(currentDate.substring(4, 6)) - 1;
        int day = Integer.parseInt(currentDate.substring(6, 8));

        DatePickerDialog datePickerDialog = new DatePickerDialog(
                this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int y, int m, int d) {
                String ys = String.valueOf(y);
                String ms = String.valueOf(m + 1);
                String ds = String.valueOf(d);
                // Pads month and day to two digits; month index 2 with day 5 give ms "3" and ds
                // "5", written as "0305" after the year digits, matching the yyyyMMdd form used
                // elsewhere.
                String DateFormat = String.format("%s%s%s", ys, m < 9 ? "0" + ms : ms, d < 10 ? "0" + ds : ds);
                switch (type) {
                    case "sdate":
                        startDate = DateFormat;
                        sdateText.setText(DateTools.formatDate(DateFormat, "YYY/MM/dd(E)"));
                        break;
                    case "edate":
                        endDate = DateFormat;
                        edateText.setText(DateTools.formatDate(DateFormat, "YYY/MM/dd(E)"));
                        break;
                }
            }
        }, year, month, day);
        datePickerDialog.show();
    }

    /**
     * Builds a new dialog on each add, so the dialog view fields always point at the views of the
     * latest dialog.
     */
    private void buildAddDialog() {
        // 準備顯示Dialog
        LayoutInflater dialogInflater = LayoutInflater.from(this);
        View dialogView = dialogInflater.inflate(R.layout.dialog_pickup_setting_on_duty, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(dialogView);
        dialog = builder.create();

        tagFlowLayout = dialogView.findViewById(R.id.tagFlowLayout);
        deptLayout = dialogView.findViewById(R.id.deptRelative);
        personLayout = dialogView.findViewById(R.id.personRelative);
        sdateLayout = dialogView.findViewById(R.id.sdateLinear);
        edateLayout = dialogView.findViewById(R.id.edateLinear);
        deptText = dialogView.findViewById(R.id.deptText);
        personText = dialogView.findViewById(R.id.personText);
        sdateText = dialogView.findViewById(R.id.sdateText);
        edateText = dialogView.findViewById(R.id.edateText);
        cancelText = dialogView.findViewById(R.id.cancelText);
        confirmText = dialogView.findViewById(R.id.confirmText);

        // Both dates start at today, so a one-day duty needs no date pick.
        String today = DateTools.currentTimestamp(8);
        startDate = today;
        sdateText.setText(DateTools.formatDate(today, "YYY/MM/dd(E)"));
        endDate = today;
        edateText.setText(DateTools.formatDate(today, "YYY/MM/dd(E)"));

        View.OnClickListener dialogClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while the loading dialog is up, so confirm cannot send a second
                // request before the first answers.
                if (loadingDialog.isShowing()) {
                    return;
                }
                switch (v.getId()) {
                    case R.id.cancelText:
                        dialog.dismiss();
                        break;
                    case R.id.confirmText:
                        // 檢查資料
                        if (selectedPlaceId.equals("")) {
                            showAlert("提示", "請選擇值班地點");
                            return;
                        } else if (selectedTeacher.getName() == null) {
                            showAlert("提示", "請選擇值班老師");
                            return;
                        } else if (startDate.equals("")) {
                            showAlert("提示", "請選擇起始日期");
                            return;
                        } else if (endDate.equals("")) {
                            showAlert("提示", "請選擇到期日期");
                            return;
                        } else if (DateTools.daysBetween(startDate, DateTools.currentTimestamp(8)) > 0) {
                            showAlert("提示", "起始日期不可小於今日");
                            return;
                        }
                        // A negative count means the end comes before the start; zero means a
                        // single day, and the loop below then runs once.
                        int totalDay = DateTools.daysBetween(startDate, endDate);
                        if (totalDay < 0) {
                            showAlert("提示", "起始日期不可大於結束日期");
                            return;
                        }
                        String dateList = "";
                        String date;
                        // Inclusive of both ends, so a start and end three days apart give four
                        // candidate days.
                        for (int i = 0; i <= totalDay; i++) {
                            date = DateTools.addDays(startDate, i);
                            // Only days whose dayOfWeek value lies from 1 to 5 are added, each
                            // with a leading comma.
                            if (DateTools.dayOfWeek(date) > 0 && DateTools.dayOfWeek(date) < 6) {
                                dateList += String.format(",%s", date);
                            }
                        }

                        if (dateList.equals("")) {
                            showAlert("提示", "所選期間沒有可值班的日期");
                            return;
                        }
                        // 開始API
                        requestNewOnDuty(dateList.substring(1), String.valueOf(selectedTeacher.getTeaId()), selectedPlaceId
                                , selectedTeacher.getName(), selectedTeacher.getIdno());
                        dialog.dismiss();
                        break;
                    case R.id.deptRelative: {
                        // Labels are filled in deptList order so the picked index maps back to the
                        // same Department.
                        String[] data = new String[deptList.size()];
                        for (int i = 0; i < deptList.size(); i++) {
                            Department dept = (Department) deptList.get(i);
                            data[i] = dept.getName();
                        }
                        showChoiceDialog("選擇處室", "dept", data);
                        break;
                    }

                    case R.id.personRelative: {
                        String[] data = new String[personList.size()];
                        for (int i = 0; i < personList.size(); i++) {
                            ContactInfo contactInfo = (ContactInfo) personList.get(i);
                            // The teacher id must be numeric here because it goes through
                            // Integer.parseInt.
                            int teaid = Integer.parseInt(contactInfo.getTeaId());
                            // the person's own position (posid), not the first of the department
                            List own = DeptPositionStore.getInstance(PickupSettingOnDuty.this).findByPosId(contactInfo.getPosId());
                            String position = own.isEmpty() ? "" : ((DeptPosition) own.get(0)).getPosName();
                            ClassInfo classInfo = TeacherClassStore.getInstance(PickupSettingOnDuty.this).findByTeacherId(teaid);
                            String className = classInfo != null ? classInfo.getClassName() : "";
                            String name;
                            // A position named "導師" is labelled with the class name in front, for
                            // example class name A gives "A導師 name"; other positions give
                            // "position name".
                            if (position.equals("導師")) {
                                name = String.format("%s導師 %s", className, contactInfo.getName());
                            } else {
                                name = String.format("%s %s", position, contactInfo.getName());
                            }
                            data[i] = name;
                        }
                        showChoiceDialog("選擇值班老師", "person", data);
                        break;
                    }

                    case R.id.sdateLinear:
                        showDatePicker("sdate");
                        break;
                    case R.id.edateLinear:
                        showDatePicker("edate");
                        break;
                }
            }
        };

        deptLayout.setOnClickListener(dialogClick);
        personLayout.setOnClickListener(dialogClick);
        sdateLayout.setOnClickListener(dialogClick);
        edateLayout.setOnClickListener(dialogClick);
        cancelText.setOnClickListener(dialogClick);
        confirmText.setOnClickListener(dialogClick);
        // The tags must be attached before the dialog is shown so the places are listed when it
        // opens.
        setupPlaceTags();

        dialog.show();
    }

    /**
     * Wraps each entry of the response in a list for the adapter; optJSONObject yields null for an
     * entry that is not an object.
     */
    private void showDutyList(JSONArray data) {
        List list = new ArrayList();
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.optJSONObject(i);
            list.add(item);
        }
        adapter.setItems(list);
    }

    /**
     * Creates a new date bar starting on today, added if the container is empty and replacing the
     * old one otherwise, so dateBar always refers to the fragment shown.
     */
    private void setupDateBar() {
        // 設置刪除其它的Fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment modelDatePickerLayout = fragmentManager.findFragmentById(R.id.modelDatePickerLayout);
        if (modelDatePickerLayout == null) {
            dateBar = new ModelDatebar(this, DateTools.currentTimestamp(8), "#5399eb", "1", true);
            transaction.add(R.id.modelDatePickerLayout, dateBar);
            transaction.commitAllowingStateLoss();
        } else {
            dateBar = new ModelDatebar(this, DateTools.currentTimestamp(8), "#5399eb", "1", true);
            transaction.replace(R.id.modelDatePickerLayout, dateBar);
            transaction.commitAllowingStateLoss();
        }
    }

    private void findViews() {
        recyclerView = findViewById(R.id.recyclerView);
        noDataText = findViewById(R.id.nodata);
    }

    /**
     * Lists the places from the last getPlace response as selectable tags, each drawn green when
     * its id equals selectedPlaceId and grey otherwise.
     */
    private void setupPlaceTags() {
        final List itemList = new ArrayList();
        for (int i = 0; i < pickupPlaces.length(); i++) {
            JSONObject place = pickupPlaces.optJSONObject(i);
            itemList.add(place);
        }
        TagAdapter tagAdapter = new TagAdapter(itemList) {
            @Override
            public View getView(FlowViewHolder parent, int position, Object o) {
                View convertView = createTagView(parent, position, (JSONObject) o);
                return convertView;
            }

            @Override
            public void onSelected(int position, View view) {
                super.onSelected(position, view);
                // Stores the picked place id as text, the same form createTagView compares
                // against.
                selectedPlaceId = String.valueOf(((JSONObject) itemList.get(position)).optInt("id"));
                // Redraws the tags so the highlight moves to the newly selected place.
                notifyDataChanged();
            }

            public View createTagView(FlowViewHolder parent, int position, JSONObject place) {
                View convertView = inflater.inflate(R.layout.activity_guard_item, parent, false);
                LinearLayout layout = convertView.findViewById(R.id.layout);
                ImageView imageView = convertView.findViewById(R.id.img);
                AlleTextView subnameText = convertView.findViewById(com.youth.banner.R.id.text);

                // A place without a subname shows an empty tag label.
                String subname = (place.has("subname") ? place.optString("subname") : "");
                int placeId = place.optInt("id");
                subnameText.setText(subname);

                if (selectedPlaceId.equals(String.valueOf(placeId))) {
                    subnameText.setTextColor(Color.parseColor("#ffffff"));
                    imageView.setVisibility(View.VISIBLE);
                    layout.setBackgroundResource(R.drawable.pub_btn_green_stroke3);
                } else {
                    subnameText.setTextColor(Color.parseColor("#a8a8a8"));
                    imageView.setVisibility(View.GONE);
                    layout.setBackgroundResource(R.drawable.pub_btn_grey_stroke4);
                }
                return convertView;
            }
        };
        tagFlowLayout.setAdapter(tagAdapter);
    }

    private void setupFooter() {
    }

    /**
     * Builds the top bar with a back button that finishes the activity and a plus button that
     * opens the add dialog, then adds it or replaces an existing one in the top container.
     */
    private void setupNavigationBar() {
        float height = this.getResources().getDimension(R.dimen.margin_plus_half);
        NavigationBar modalTitle = NavigationBar.newInstance();

        ImageView backImg = NavigationBar.createButton(
                this,
                R.drawable.icon_chevron_left,
                null, null,
                Color.WHITE,
                (v) -> onBackClicked(v));
        ImageView addImg = NavigationBar.createButton(
                this,
                R.drawable.icon_plus,
                null, null,
                Color.WHITE,
                (v) -> onAddClicked(v));

        modalTitle.setTitle("設定值班老師");
        modalTitle.setLeftView(backImg);
        modalTitle.setRightView(addImg, height);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment modelTopLayout = fragmentManager.findFragmentById(R.id.modeltopLayout);
        if (modelTopLayout == null) {
            transaction.add(R.id.modeltopLayout, modalTitle);
        } else {
            transaction.replace(R.id.modeltopLayout, modalTitle);
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * Shows a message that can be closed only through its confirm button.
     */
    private void showAlert(String title, String msg) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    /**
     * Shows a single-choice list with nothing preselected; target tells the click handler which
     * list the picked index refers to.
     */
    private void showChoiceDialog(String title, final String target, String data[]) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setSingleChoiceItems(data, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                // The list closes at once on a pick, so no confirm step is needed.
                dialog.dismiss();
                switch (target) {
                    case "dept":
                        // The index is valid for deptList because the labels were built from it in
                        // the same order.
                        Department dept = (Department) deptList.get(i);
                        String deptName = dept.getName();
                        String deptId = dept.getId();
                        deptText.setText(data[i]);
                        // Choosing a department reloads personList, so the person picker depends
                        // on a department having been chosen first.
                        loadPersonList(deptId);
                        break;
                    case "person":
                        selectedTeacher = (ContactInfo) personList.get(i);
                        personText.setText(data[i]);
                        break;
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    @Override
    public void onResult(JSONObject response, String apiName) {
        try {
            loadingDialog.dismiss();
            String code = (response.has("message") ? response.getString("message") : this.getString(R.string.unkoown_error));
            code = code.substring(code.indexOf(":") + 1);
            showAlert(getString(R.string.error), code);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResultArray(JSONArray jsonArray, String apiName, JSONObject extraData) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " para = " + jsonArray + " extra = " + extraData);
        switch (apiName) {
            case "newOnDuty":
                loadingDialog.dismiss();
                if (jsonArray.optJSONObject(0).optInt("value") > 0) {
                    Toast.makeText(this, "新增成功", Toast.LENGTH_SHORT).show();
                    // After a successful add the list for the selected date is fetched again so
                    // the new entries appear.
                    requestOnDutyList();
                } else {
                    if (extraData.has("msg")) {
                        showAlert("提示", extraData.optString("msg"));
                    } else {
                        Toast.makeText(this, "新增失敗", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case "setOnDuty":
                loadingDialog.dismiss();
                if (jsonArray.optJSONObject(0).optInt("value") > 0) {
                    Toast.makeText(this, "刪除成功", Toast.LENGTH_SHORT).show();
                } else {
                    if (extraData.has("msg")) {
                        showAlert("提示", extraData.optString("msg"));
                    } else {
                        Toast.makeText(this, "刪除失敗", Toast.LENGTH_SHORT).show();
                    }
                }
                // The date bar is reloaded whatever the delete outcome, rather than calling
                // requestOnDutyList here.
                dateBar.reload("");
                break;
            case "getOnDuty":
                loadingDialog.dismiss();

                // The empty-list message and the list are both updated, so an empty answer clears
                // old rows.
                if (jsonArray.length() == 0) {
                    noDataText.setVisibility(View.VISIBLE);
                } else {
                    noDataText.setVisibility(View.GONE);
                }
                showDutyList(jsonArray);
                break;
            case "getPlace":
                // The loading dialog stays up here because requestOnDutyList shows it again and
                // the getOnDuty answer dismisses it.
                pickupPlaces = jsonArray;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject item = jsonArray.optJSONObject(i);
                    int id = item.optInt("id");
                    // With more than six places the colors repeat; place index 7 gives 7 % 6 = 1,
                    // the second color.
                    item.put("colorCode", colorCodes[i % colorCodes.length]);
                    placeMap.put(String.valueOf(id), item);
                }
                // The first list is always for today and is requested only now, so placeMap is
                // full before any row binds.
                selectedDate = DateTools.currentTimestamp(8);
                requestOnDutyList();
                break;
        }
    }

    @Override
    public void onDateChanged(String date) {
        selectedDate = date;
        requestOnDutyList();
    }

    /**
     * Clears the previous picks so each add dialog starts empty, before the dialog sets both dates
     * to today.
     */
    public void openAddDialog() {
        selectedTeacher = new ContactInfo();
        selectedPlaceId = "";
        startDate = "";
        endDate = "";
        buildAddDialog();
    }

    public void goBack() {
        finish();
    }

    /**
     * Binds each duty JSONObject to a row showing the colored place tag, the teacher label and
     * place name, and a delete icon.
     */
    public class DutyAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private List items;

        public DutyAdapter(Context context, List list) {
            inflater = LayoutInflater.from(context);
            this.items = list;
        }

        /**
         * Replaces the list reference and redraws all rows.
         */
        public void setItems(List items) {
            this.items = items;
            AppLog.debug(tag, "list = " + this.items);
            this.notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            JSONObject item = (JSONObject) items.get(position);
            DutyViewHolder dutyViewHolder = (DutyViewHolder) holder;
            int id = item.optInt("id");
            // Missing ids fall back to "0". A place id absent from placeMap leaves an empty place
            // object, with blank name and subname and the grey color.
            String pickupPlaceId = (item.has("pickup_place_id") ? item.optString("pickup_place_id") : "0");
            String teaid = (item.has("teaid") ? item.optString("teaid") : "0");
            String teaname = (item.has("teaname") ? item.optString("teaname") : "");
            String date = (item.has("date") ? item.optString("date") : "");
            JSONObject place = new JSONObject();
            if (placeMap.containsKey(pickupPlaceId)) {
                place = (JSONObject) placeMap.get(pickupPlaceId);
            }
            String placeName = ((place.has("name")) ? place.optString("name") : "");
            String subName = ((place.has("subname")) ? place.optString("subname") : "");
            String colorCode = ((place.has("colorCode")) ? place.optString("colorCode") : "#a8a8a8");
            // teaid must be numeric because it goes through Integer.parseInt. The position label
            // stays "" when the contact or its position is not found.
            ContactInfo teacher = ContactRepository.getInstance(PickupSettingOnDuty.this).findById(Integer.parseInt(teaid));
            String deptName = "";
            if (teacher != null) {
                // the person's own position (posid), as the picker labels him, not the first of the department
                List own = DeptPositionStore.getInstance(PickupSettingOnDuty.this).findByPosId(teacher.getPosId());
                deptName = own.isEmpty() ? "" : ((DeptPosition) own.get(0)).getPosName();
                if (deptName.equals("導師")) {
                    ClassInfo classInfo = TeacherClassStore.getInstance(PickupSettingOnDuty.this).findByTeacherId(Integer.parseInt(teaid));
                    deptName = (classInfo != null ? classInfo.getClassName() : "") + deptName;
                }
            }

            GradientDrawable shape = new GradientDrawable();
            shape.setCornerRadius(3);
            shape.setStroke(2, Color.parseColor(colorCode));
            dutyViewHolder.tagText.setBackground(shape);
            dutyViewHolder.tagText.setTextColor(Color.parseColor(colorCode));

            // The delete icon shows only when daysBetween from today to the record's date is zero
            // or more, so records dated today or later can be deleted.
            if (DateTools.daysBetween(DateTools.currentTimestamp(8), date) >= 0) {
                dutyViewHolder.deleteImg.setVisibility(View.VISIBLE);
            } else {
                dutyViewHolder.deleteImg.setVisibility(View.GONE);
            }

            // A one-character subname gets two spaces on each side to widen its tag.
            if (subName.length() == 1) {
                dutyViewHolder.tagText.setText(String.format("  %s  ", subName));
            } else {
                dutyViewHolder.tagText.setText(subName);
            }
            dutyViewHolder.nameText.setText(String.format("%s %s", deptName, teaname));
            dutyViewHolder.placeText.setText(placeName);

            String delMsg = String.format("確定刪除%s %s於%s的值班紀錄？", deptName, teaname, DateTools.formatDate(date, "MM/dd"));
            // Each bind attaches a new listener holding this row's message and record id, so
            // recycled rows never keep an old id.
            dutyViewHolder.deleteImg.setOnClickListener(new DeleteClickListener(PickupSettingOnDuty.this, delMsg, id));
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.activity_pickup_setting_on_duty_item, parent, false);
            return new DutyViewHolder(itemView);
        }

        /**
         * Caches the row's views so binding does not look them up again.
         */
        class DutyViewHolder extends RecyclerView.ViewHolder {
            AlleTextView tagText;
            AlleTextView nameText;
            AlleTextView placeText;
            ImageView deleteImg;

            DutyViewHolder(View itemView) {
                super(itemView);
                tagText = itemView.findViewById(R.id.tagText);
                nameText = itemView.findViewById(R.id.nameText);
                placeText = itemView.findViewById(R.id.placeText);
                deleteImg = itemView.findViewById(R.id.deleteImg);
            }
        }

    }

    /**
     * Asks for the duty records of selectedDate; the answer arrives in onResultArray under
     * "getOnDuty".
     */
    protected void requestOnDutyList() {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();

        try {
            JSONObject parameters = new JSONObject();
            parameters.put("method", "getOnDuty");
            parameters.put("date", selectedDate);

            SchoolApi api = new SchoolApi(this);
            api.query("getOnDuty", appSession.getTargetUrlBase(), parameters, appSession.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks only for open places; the answer arrives in onResultArray under "getPlace".
     */
    protected void requestPlaceList() {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();

        try {
            JSONObject parameters = new JSONObject();
            parameters.put("method", "getPlace");
            parameters.put("onlyOpen", "1");

            SchoolApi api = new SchoolApi(this);
            api.query("getPlace", appSession.getTargetUrlBase(), parameters, appSession.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends every kept day of the range in one request for one teacher and one place; the answer
     * arrives under "newOnDuty".
     */
    protected void requestNewOnDuty(String dateList, String teacherIds, String placeIds, String teacherNames, String teacherNumber) {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try {
            JSONObject parameters = new JSONObject();
            parameters.put("method", "newOnDuty");
            parameters.put("dates", dateList);
            parameters.put("teaid", teacherIds);
            parameters.put("pickup_place_id", placeIds);
            parameters.put("teaname", teacherNames);
            parameters.put("teaidno", teacherNumber);

            SchoolApi api = new SchoolApi(this);
            api.create("newOnDuty", appSession.getTargetUrlBase(), parameters, appSession.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends status "0" for the record id through an update call; the answer arrives under
     * "setOnDuty".
     */
    protected void requestDeleteOnDuty(int id) {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();

        try {
            JSONObject parameters = new JSONObject();
            parameters.put("method", "setOnDuty");
            parameters.put("status", "0");
            parameters.put("id", id);

            SchoolApi api = new SchoolApi(this);
            api.update("setOnDuty", appSession.getTargetUrlBase(), parameters, appSession.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppGlobals.getInstance().pushActivity(this);
        // The layout must be set before init, since init looks up the views and fragment
        // containers in it.
        setContentView(R.layout.activity_pickup_setting_on_duty);

        init();
    }

}
