/*
 * Lets a user book one piece of equipment or an equipment group, either as one start/end time
 * range or as a set of class periods picked on a separate screen. Startup reads the equipment JSON
 * held by AppGlobals, fills the header, and requests fresh details with getEquip; that reply
 * redraws the header and decides which booking modes are offered. A time-range booking posts a
 * single reserveEquip request. A class-period booking first fetches current lends (getLordeTo),
 * then existing reservations (getEquipReserve), and stops with a conflict list if any picked
 * period matches an entry; otherwise it merges adjacent periods and posts one reserveEquip per
 * merged range, tallying the replies through pendingCount and refusedReserve. A successful reply
 * hands reserveInfo to AppGlobals and opens the success screen before this page finishes.
 */
package tw.com.gartavan.app.scss12.schapp.models.equip_lend;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import app.api.ApiPostRequest;
import app.api.ApiRequest3;
import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.AccountManager;
import app.core2.TimeSlotStoreProvider;
import app.date.DateTools;
import app.listener.ApiCallback;
import app.listener.UploadResultListener;
import app.ui.DensityUtil;
import app.ui.ViewStyler;

import base.BaseActivity;

import lordeto.LordeToCache;

import androidx.activity.result.contract.ActivityResultContracts;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import user.TimeSlot;
import user.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Receives API replies through two callback interfaces (onResult, onResultArray, onSuccess2 and
 * onFailure). Each dispatches by API name and moves its work onto the UI thread before touching
 * views.
 */
public class LordeToReserveActivity extends BaseActivity implements UploadResultListener, ApiCallback {

    /**
     * The class name after the last '.', e.g. "LordeToReserveActivity", used as the log tag.
     */
    private final String simpleName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private AppGlobals appGlobals;
    private LayoutInflater inflater;
    private ProgressDialog progressDialog;
    private RecyclerView recyclerView;
    /**
     * Adapter for the conflict list shown in reserveLayout. It is created in initialize before
     * bindViews attaches it to recyclerView, and showConflictList refills it.
     */
    private LordeToAdapter adapter;
    TextView titleText,
            statusText,
            equipDetailText,
            typeText,
            teacherNameText,
            startDateText,
            startTimeText,
            endDateText,
            endTimeText,
            hintText,
            selectClsSchedText;
    EditText memoEdit;
    CardView groupTag, statusLayout, confirmBtn;
    LinearLayout reserveLayout, equipCountLayout,
            linearEdate,linearClsSched;
    RadioButton sesemRadio, dateRadio, reserveByTimeRadio,reserveClsSchedRadio;
    /**
     * Equipment as first read from AppGlobals. Its type, uuid and group_uuid choose the target of
     * every request, and the getEquip details never replace it.
     */
    private JSONObject equipInfo = new JSONObject();
    /**
     * Points at the JSON last passed to bindEquipInfo, which is the getEquip detail once that
     * reply arrives. On success it gains e_lend_time and is handed to AppGlobals for the success
     * screen.
     */
    private JSONObject reserveInfo = new JSONObject();
    private UserInfo userInfo;
    /**
     * Conflict entries (JSONObjects flagged isEQLLend) given to the adapter. Each showConflictList
     * call replaces the list with a new one instead of clearing it.
     */
    private ArrayList lendList = new ArrayList();
    private DatePickerDialog startDatePickerDialog, endDatePickerDialog;
    private TimePickerDialog startTimePickerDialog, endTimePickerDialog;
    private ActivityResultLauncher<Intent> selectLauncher;
    private float margin, marginHalf, marginDouble;
    /**
     * Dates are yyyyMMdd strings built by the date pickers and times are HHmm strings, so joining
     * them gives the lend and return values posted to the server, e.g. startDate followed by
     * "0800". The empty dates are filled in by refreshDateTexts.
     */
    private String startDate = "", endDate = "", startTime = "0800", endTime = "1700";
    /**
     * Hold the last picked date and time so each picker reopens on the previous choice. The
     * pickers update them alongside the string fields; they are never derived from those strings.
     */
    private final Calendar startCalendar = Calendar.getInstance(), endCalendar = Calendar.getInstance();
    /**
     * Parses the picker-built date strings back into startCalendar and endCalendar.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    private ViewStyler styler;
    /**
     * Picked class periods as JSONObjects with date, stime, etime, name and absorder, kept in
     * ascending date-key order. submitMergedSlots relies on this order to find adjacent periods.
     */
    private List selectedSlots = new ArrayList<>();
    /**
     * Number of reserveEquip replies still expected in class-period mode. It is set to the
     * merged-range count and counted down in onReserveResult.
     */
    private int pendingCount = 0;
    /**
     * First refusing reply (result ≤ 0) in the current batch, or null. It is reset before each
     * batch so an earlier refusal does not carry over.
     */
    private JSONArray refusedReserve = null;

    //選課時段view
    private void renderSelectedSlots() {
        // Rebuilds the chip row from scratch on every change, so the views always mirror
        // selectedSlots. Each chip is a horizontal row holding the formatted date plus period name
        // and a remove icon.
        linearClsSched.removeAllViews();

        for (Object item : selectedSlots) {
            JSONObject slot = (JSONObject) item;
            String date = slot.optString("date");
            String name = slot.optString("name");
            String displayText = String.format("%s%s  ", DateTools.formatDate(date, "MM月dd日 (E) "), name);

            //icon
            int iconSize = (int) getResources().getDimension(R.dimen.pic_size_half);
            // This local margin shadows the field. It sets the chip's top spacing, while
            // this.margin in the styler chain below reads the field.
            int margin = Math.round(getResources().getDimension(R.dimen.margin_half));

            // TextView
            AlleTextView textView = new AlleTextView(this);
            textView.setText(displayText);
            textView.setTextColor(Color.WHITE);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    DensityUtil.pxToSp(getResources().getDimension(R.dimen.text_size_content),this));

            // ImageView
            ImageView ic_x = new ImageView(this);
            ic_x.setImageResource(R.drawable.icon_x_white);
            ic_x.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));

            // The lambda captures this exact slot object. Because JSONObject does not override
            // equals, removeSlot removes it from selectedSlots by identity.
            ic_x.setOnClickListener(v -> removeSlot(slot, v));

            // 橫向 LinearLayout (HStack)
            LinearLayout hstack = new LinearLayout(this);
            hstack.setOrientation(LinearLayout.HORIZONTAL);

            ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, margin, 0, 0);
            hstack.setLayoutParams(layoutParams);
            hstack.setGravity(Gravity.CENTER);

            hstack.addView(textView);
            hstack.addView(ic_x);

            styler.reset()
                    .padding(marginDouble, marginDouble, marginDouble, marginDouble)
                    .backgroundColor("#AAAAAA")
                    .padding(marginHalf, marginHalf, this.margin, this.margin)
                    .applyTo(hstack);

            linearClsSched.addView(hstack);
        }
    }

    /**
     * Returns true when no picked slot matches an entry in jsonArray; otherwise it shows every
     * match with message and returns false. An entry matches a slot only when its status is "1",
     * its e_lend_time equals date + stime and its e_return_time equals date + etime. For example,
     * a slot with date D, stime "0810" and etime "0900" matches only an entry with lend "D0810"
     * and return "D0900", not one that merely overlaps. The break means each slot adds at most one
     * entry.
     */
    private boolean noConflicts(String message, JSONArray jsonArray) {
        JSONArray conflicts = new JSONArray();
        for (Object item : selectedSlots) {
            JSONObject slot = (JSONObject) item;
            String date = slot.optString("date");
            String startTime = slot.optString("stime");
            String endTime = slot.optString("etime");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject conflict = jsonArray.optJSONObject(i);
                String status = conflict.optString("status");
                String lendTime = conflict.optString("e_lend_time");
                String returnTime = conflict.optString("e_return_time");

                if ("1".equals(status) &&
                        (date + startTime).equals(lendTime) &&
                        (date + endTime).equals(returnTime)) {
                    conflicts.put(conflict);
                    break;
                }
            }
        }

        // A non-empty conflict list makes the caller skip its next step, so the booking chain
        // stops here.
        if (conflicts.length() > 0) {
            showConflictList(message, conflicts);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Builds the single reserveEquip post for time-range mode from the picked start and end
     * strings. A rapid repeat tap is dropped before anything is built.
     */
    private void submitByTime(){
        if(AppGlobals.getInstance().isRapidTap()) return;

        String e_type, uuid;
        // Groups are booked by group_uuid with type "2" and single items by uuid with type "1".
        // reserveSlot and initialize repeat the same rule.
        if (equipInfo.optString("type").equals("group")) {
            e_type = "2";
            uuid = equipInfo.optString("group_uuid");
        } else {
            e_type = "1";
            uuid = equipInfo.optString("uuid");
        }

        JSONObject postData = new JSONObject();
        try {
            postData.put("type", e_type);
            postData.put("uuid", uuid);
            postData.put("e_lend_time", startDate.concat(startTime));
            // With sesemRadio checked, the return time is sent as the fixed "0000" instead of a
            // full date-time. Otherwise it is endDate + endTime, e.g. the yyyyMMdd date followed
            // by "1700".
            if (sesemRadio.isChecked()) {
                postData.put("e_return_time", "0000");
            } else
                postData.put("e_return_time", endDate.concat(endTime));
            postData.put("reserve_memo", memoEdit.getText());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A JSONException above is only printed, so the request still goes out with whatever keys
        // were already set.
        postReserve(postData);
    }

    /**
     * Collapses picked periods into ranges and posts one reservation per range. While walking the
     * list, startTime and endTime hold the range being built. When the next slot is on the same
     * date and its absorder is exactly one higher, the range's end moves to that slot's etime.
     * Otherwise the range closes as date+stime to date+etime, and a new range starts at the next
     * slot.
     */
    private void submitMergedSlots() {
        ArrayList merged = new ArrayList<>();

        try {
            if (selectedSlots.size() > 0) {
                String startTime = ((JSONObject) selectedSlots.get(0)).optString("stime");
                String endTime = ((JSONObject) selectedSlots.get(0)).optString("etime");

                // Example: periods on date D with absorder 3, 4 and 6. At i=0 the range extends to
                // period 4's etime. At i=1 the range D+stime(3)..D+etime(4) closes and a new range
                // starts at period 6. At i=2 the last slot closes D+stime(6)..D+etime(6). The
                // result is two posts.
                for (int i = 0; i < selectedSlots.size(); i++) {
                    JSONObject current = (JSONObject) selectedSlots.get(i);
                    String currentDate = current.optString("date");

                    // Only a following slot can extend the range, so the last slot always closes
                    // whatever range is open.
                    if (i < selectedSlots.size() - 1) {
                        JSONObject nextSlot = (JSONObject) selectedSlots.get(i + 1);

                        String nextDate = nextSlot.optString("date");
                        int currentOrder = current.optInt("absorder");
                        int nextOrder = nextSlot.optInt("absorder");

                        if (currentDate.equals(nextDate)) {
                            // The pre-increment compares currentOrder + 1 with the next absorder.
                            // Periods that are not in ascending order within a date are therefore
                            // not merged.
                            if (++currentOrder == nextOrder) {
                                endTime = ((JSONObject) selectedSlots.get(i + 1)).optString("etime");
                            } else {
                                JSONObject timeRange = new JSONObject(); // current儲存的時段
                                timeRange.put("stime", currentDate + startTime);
                                timeRange.put("etime", currentDate + endTime);
                                merged.add(timeRange);

                                // 開始記錄新的時段 刷新時間
                                startTime = nextSlot.optString("stime");
                                endTime = nextSlot.optString("etime");
                            }

                        } else {
                            JSONObject timeRange = new JSONObject(); // current儲存的時段
                            timeRange.put("stime", currentDate + startTime);
                            timeRange.put("etime", currentDate + endTime);
                            merged.add(timeRange);

                            // 開始記錄新的時段 刷新時間
                            startTime = nextSlot.optString("stime");
                            endTime = nextSlot.optString("etime");
                        }
                    } else { // 最後一個時段
                        JSONObject timeRange = new JSONObject(); // current儲存的時段
                        timeRange.put("stime", currentDate + startTime);
                        timeRange.put("etime", currentDate + endTime);
                        merged.add(timeRange);
                    }
                }
            }
        } catch (JSONException e) {
            AppLog.error(tag, e.toString());
        }

        // 分批 post
        pendingCount = merged.size();
        refusedReserve = null;

        for (Object item : merged) {
            JSONObject slot = (JSONObject) item;
            // Each merged range becomes its own reserveEquip request through reserveSlot.
            reserveSlot(slot.optString("stime"), slot.optString("etime"));
        }
    }

    /**
     * Posts one range whose full date-time strings were already built by submitMergedSlots. The
     * memo is sent with every range.
     */
    private void reserveSlot(String startTime, String endTime) {
        String e_type, uuid;
        if (equipInfo.optString("type").equals("group")) {
            e_type = "2";
            uuid = equipInfo.optString("group_uuid");
        } else {
            e_type = "1";
            uuid = equipInfo.optString("uuid");
        }

        JSONObject postData = new JSONObject();
        try {
            postData.put("type", e_type);
            postData.put("uuid", uuid);
            postData.put("e_lend_time", startTime);
            postData.put("e_return_time", endTime);
            postData.put("reserve_memo", memoEdit.getText());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        postReserve(postData);
    }

    /**
     * Takes the equipment JSON from AppGlobals' shared slot. initialize calls this before anything
     * reads equipInfo.
     */
    private void loadEquipInfo(){
        equipInfo = AppGlobals.getInstance().getUserInfo();
    }

    /**
     * Step order matters. The adapter must exist before bindViews hands it to recyclerView, and
     * views must be bound before setListeners and bindEquipInfo use them. Listeners are set before
     * bindEquipInfo so that its radio changes already run setReserveMode.
     */
    private void initialize() {
        // set app globals
        appGlobals = AppGlobals.getInstance();
        // set user info
        userInfo = AccountManager.getInstance(this).getCurrentUser();
        // get inflater
        inflater = LayoutInflater.from(this);

        progressDialog = new ProgressDialog(this);

        adapter = new LordeToAdapter(this, lendList, appGlobals, new LordeToAdapter.LordeToListener() {
            @Override
            public void onUpdate() {

            }
        });

        // Dimensions read once here are reused by renderSelectedSlots and by the class-period
        // button styling below.
        styler = ViewStyler.with(this);
        marginHalf = styler.getDimen(R.dimen.margin_half);
        margin = styler.getDimen(R.dimen.margin);
        marginDouble = styler.getDimen(R.dimen.margin_double);

        loadEquipInfo();
        // set view bar
        setupNavigationBar();
        //set addion for the content views
        bindViews();
        //set listeners to views
        setListeners();
        // set the declaring data
        bindEquipInfo(equipInfo);
        //set the date setting
        refreshDateTexts();

        //抓設備資料
        if (equipInfo.optString("type").equals("group")) {
            // Uses the same type/uuid rule as the submissions. The getEquip reply runs
            // bindEquipInfo again with server data.
            String uuid = equipInfo.optString("group_uuid");
            requestLendStatus("2", uuid);
        } else {
            String uuid = equipInfo.optString("uuid");
            requestLendStatus("1", uuid);
        }

        // 選課時段的樣式設定
        // 選課時段字體顏色
        selectClsSchedText.setTextColor(Color.WHITE);
        // 選課時段 漸層背景
        styler.reset().padding(marginHalf, marginHalf, marginHalf, marginHalf)
                .backgroundColors("#65A4B9", "#7AB0C2")
                .padding(marginHalf, marginHalf, margin, margin)
                .applyTo(selectClsSchedText);
    }

    /**
     * Shows the failure message with any prefix up to the first ':' removed, so "code:text"
     * displays "text". A message without ':' is shown whole, because indexOf returns -1 and
     * substring(0) keeps everything. The progress dialog is dismissed first so the alert is not
     * left under a spinner.
     */
    private void showErrorDialog(JSONObject result) {
        try {
            progressDialog.dismiss();
            String messageStr;
            if (result.has("message")) {
                messageStr = result.getString("message");
            } else {
                messageStr = getString(R.string.unkoown_error);
            }
            String resultStr = messageStr.substring(messageStr.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(resultStr)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Launches the period picker. Its result comes back through selectLauncher to onSlotsPicked.
     */
    private void openSlotPicker(View view) {
        Intent intent = new Intent(this, LordeToScadatSelectActivity.class);
        selectLauncher.launch(intent);
    }

    /**
     * Acts only for the newly checked button, so a mode switch calls setReserveMode once and not
     * once per radio.
     */
    private void onReserveByTimeChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            setReserveMode("reserve_bytime");
        }
    }

    /**
     * Like onReserveByTimeChecked, this reacts only when the button becomes checked.
     */
    private void onClsSchedChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            setReserveMode("reserve_cls_sched");
        }
    }

    /**
     * Routes by the checked mode. Class-period mode starts the chain getLordeTo → getEquipReserve
     * → reserve posts and applies its rapid-tap guard here; time mode's guard sits inside
     * submitByTime. If neither radio is checked, nothing happens.
     */
    private void onConfirmClick(View v) {
        if (reserveByTimeRadio.isChecked()) {
            submitByTime();
        } else if (reserveClsSchedRadio.isChecked()) {
            if(!AppGlobals.getInstance().isRapidTap()) {
                requestLordeTo();
            }
        }
    }

    /**
     * Replaces the whole selection with the picker's select_map, which maps a date key to a list
     * of period indexes. Each index becomes a slot JSON through TimeSlotStoreProvider. Copying
     * into a TreeMap orders the dates by key string order, which gives selectedSlots the order
     * submitMergedSlots needs; periods within a date keep the picker's list order. A non-OK result
     * or null data leaves the current selection unchanged.
     */
    private void onSlotsPicked(ActivityResult result) {
        if (Activity.RESULT_OK == result.getResultCode()) {
            Intent data = result.getData();
            if (data != null) {

                selectedSlots = new ArrayList<>();
                HashMap getSelectedMap = (HashMap) data.getSerializableExtra("select_map");
                if (getSelectedMap != null) {
                    Map<String, List<Integer>> sortedMap = new TreeMap<>(getSelectedMap);
                    Iterator mapIterator = sortedMap.entrySet().iterator();

                    while (mapIterator.hasNext()) {
                        Map.Entry singleDate = (Map.Entry) mapIterator.next();
                        String date = (String) singleDate.getKey();
                        List<Integer> periods = (List) singleDate.getValue();

                        for (Integer periodOfDay : periods) {
                            final TimeSlot timeSlot = TimeSlotStoreProvider.getInstance().getSlot(periodOfDay);

                            JSONObject jsonObj = new JSONObject();
                            try {
                                jsonObj.put("date", date);
                                jsonObj.put("stime", timeSlot.getStartTime());
                                jsonObj.put("etime", timeSlot.getEndTime());
                                jsonObj.put("name", timeSlot.getName());
                                jsonObj.put("absorder", timeSlot.getAbsOrder());
                            } catch (Exception e) {
                            }
                            selectedSlots.add(jsonObj);
                        }
                    }

                    renderSelectedSlots();
                }
            }
        }
    }

    /**
     * Installs a new navigation bar fragment in modeltopLayout. It adds the fragment the first
     * time and replaces an existing one otherwise. commitAllowingStateLoss lets the transaction go
     * through even after the activity state has been saved.
     */
    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();

        View.OnClickListener backClickListener = this::onBackClick;

        navigationBar.setLeftView(NavigationBar.createButton(
                this,
                R.drawable.icon_chevron_left,
                null,
                null,
                -1,
                backClickListener));

        navigationBar.setTitle("我要預約");

        navigationBar.setBarColor("#415072");

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = manager.beginTransaction();
        Fragment fragment = manager.findFragmentById(R.id.modeltopLayout);
        if (fragment == null) {
            fragmentTransaction.add(R.id.modeltopLayout,
                    navigationBar);
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout,
                    navigationBar);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    private void onBackClick(View v) {
        closePage();
    }

    /**
     * In time-range mode one reply is final. In class-period mode each reply decrements
     * pendingCount and the first refusing reply is kept. A result is shown only when the count
     * reaches zero: the kept refusal if there is one, otherwise the last reply. Example: with
     * three ranges and the second refused, the count goes 3→2, then 2→1 (refusal stored), then
     * 1→0, and the stored refusal is shown with no success screen.
     */
    private void onReserveResult(JSONArray para) {
        try {
            if (!reserveClsSchedRadio.isChecked()) {
                onReserveSuccess(para);
            } else {
                // 依課表預約為分批送出，全部回應後才處理結果
                JSONObject first = para.optJSONObject(0);
                // A reply with no first object is never stored as the refusal.
                if (refusedReserve == null && first != null && first.optInt("result") <= 0) {
                    refusedReserve = para;
                }
                if (--pendingCount == 0) {
                    onReserveSuccess(refusedReserve != null ? refusedReserve : para);
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads only the first element of the reply. A result ≤ 0 shows that element's msg and
     * reservelist as a conflict list and keeps the page open; a result > 0 completes the booking.
     * An empty array only dismisses the progress dialog.
     */
    private void onReserveSuccess(JSONArray para) throws JSONException {
        progressDialog.dismiss();

        if (para.length() >= 1) {
            JSONObject result = para.getJSONObject(0);
            if (result.optInt("result") <= 0) {
                showConflictList(
                        result.optString("msg"),
                        result.has("reservelist") ? result.optJSONArray("reservelist") : new JSONArray()
                );
            } else {
                try {
                    if (reserveByTimeRadio.isChecked()) {
                        reserveInfo.put("e_lend_time", startDate.concat(startTime));
                    } else {
                        // org.json's put with a null value removes the key, so in class-period
                        // mode the success screen gets no e_lend_time.
                        reserveInfo.put("e_lend_time", null);
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }

                // Passes reserveInfo to the success screen through the same AppGlobals slot that
                // loadEquipInfo reads from.
                AppGlobals.getInstance().setUserInfo(reserveInfo);
                Intent intent = new Intent(this, LordeToSucessActivity.class);
                startActivity(intent);
                // setResult runs before closePage finishes the activity, so the caller receives
                // RESULT_OK.
                setResult(Activity.RESULT_OK);
                closePage();
            }
        }
    }

    /**
     * First check of the class-period chain. Any current lend that matches a picked period stops
     * the chain here; otherwise the reservation list is requested next.
     */
    private void onLendResult(JSONArray para) {
        progressDialog.dismiss();

        //檢查是否有借用用途時段
        if (noConflicts("設備目前有人借用中，請選擇其他時段。", para)) {
            requestEquipReserve();
        }
    }

    /**
     * Second check of the chain. Matching existing reservations stop it here; otherwise the merged
     * ranges are posted.
     */
    private void onReserveListResult(JSONArray para) {
        progressDialog.dismiss();

        //檢查預約
        if (noConflicts("您選擇的時段已有人預約，請選擇其他時段。", para)) {
            submitMergedSlots();
        }
    }

    private void removeSlot(JSONObject item, View view) {
        selectedSlots.remove(item);
        // Redrawing after the removal keeps the chip row matched to selectedSlots.
        renderSelectedSlots();
    }

    /**
     * Shows message in hintText, reveals the conflict area, then gives the adapter a new list of
     * the entries, each flagged isEQLLend true. A null array yields an empty list, but the message
     * is still shown. If an element is not an object, the resulting exception is logged and stops
     * the loop, leaving the entries added so far.
     */
    private void showConflictList(String message, JSONArray lendLists) {
        hintText.setVisibility(View.VISIBLE);
        hintText.setText(message);
        reserveLayout.setVisibility(View.VISIBLE);
        lendList = new ArrayList();

        if (lendLists != null) {
            try {
                for (int i = 0; i < lendLists.length(); ++i) {
                    JSONObject item = lendLists.optJSONObject(i);
                    item.put("isEQLLend", true);
                    lendList.add(item);
                }
            } catch (Exception e) {
                AppLog.error(simpleName, e.toString());
            }
        }

        adapter.setItems(lendList);
    }

    /**
     * Renders the header, status and allowed modes from one equipment JSON, and makes that JSON
     * the reserveInfo shared on success. It runs twice: once with the AppGlobals equipment and
     * again with the getEquip detail.
     */
    private void bindEquipInfo(JSONObject jsonObject) {
        //選擇的設備或設備群組
        reserveInfo = jsonObject;

        String e_type = jsonObject.optString("type");

        int defaultPadding = DensityUtil.dpToPx(4.0f, this);

        // Groups show a group tag and an equipment count. Single items show the library name
        // looked up in LordeToCache.equipLibDetailMap by equip_lib_uuid, which is blank when that
        // uuid is not cached.
        if (e_type.equals("group")) {
            groupTag.setVisibility(View.VISIBLE);
            String groupName = jsonObject.optString("group_name");
            titleText.setText(groupName);
            titleText.setPadding(defaultPadding, 0, defaultPadding, 0);
            //get e_count
            JSONArray equips = jsonObject.has("equips") ? jsonObject.optJSONArray("equips") : new JSONArray();
            if (equips != null) {
                int count = equips.length();
                equipDetailText.setText(String.valueOf(count));
            } else {
                String defaultCount = "0";
                equipDetailText.setText(defaultCount);
            }
            equipCountLayout.setVisibility(View.VISIBLE);
            typeText.setVisibility(View.GONE);
        } else {
            equipCountLayout.setVisibility(View.GONE);
            groupTag.setVisibility(View.GONE);
            typeText.setVisibility(View.VISIBLE);
            titleText.setText(jsonObject.optString("equip_name"));
            titleText.setPadding(0, 0, defaultPadding, 0);
            //get type
            String equipLibUuid = jsonObject.optString("equip_lib_uuid");
            JSONObject libInfo = LordeToCache.equipLibDetailMap.containsKey(equipLibUuid) ?
                    (JSONObject) LordeToCache.equipLibDetailMap.get(equipLibUuid) : new JSONObject();
            typeText.setText(libInfo.optString("lib_name"));
        }

        //set the status view
        String lendSatus = jsonObject.optString("lend_status");
        // Only the four listed codes change the status card; any other value leaves its previous
        // colour and text.
        switch (lendSatus) {
            case "00":
                //可借用
                statusLayout.setCardBackgroundColor(Color.parseColor("#45a776"));
                statusText.setText("可借用");
                break;
            case "10":
                //借用中
                statusLayout.setCardBackgroundColor(Color.parseColor("#f7a728"));
                statusText.setText("借用中");
                break;
            case "11":
                //已逾期
                statusLayout.setCardBackgroundColor(Color.parseColor("#eb4242"));
                statusText.setText("已逾期");
                break;
            case "99":
                //不可借用
                statusLayout.setCardBackgroundColor(Color.parseColor("#8b8b8b"));
                statusText.setText("不可借用");
                break;
        }


        teacherNameText.setText(userInfo.getName());

        // 預約方式 reserveByTimeType 依時段預約 reserveClsSchedType 依課表預約
        boolean reserveByTimeType = jsonObject.optString("reserve_bytime").equals("1");
        boolean reserveClsSchedType = jsonObject.optString("reserve_cls_sched").equals("1");
        reserveByTimeRadio.setVisibility(reserveByTimeType ? View.VISIBLE : View.GONE);
        reserveClsSchedRadio.setVisibility(reserveClsSchedType ? View.VISIBLE:View.GONE);

        // A change in a radio's checked state fires its listener, which runs setReserveMode and
        // shows the matching inputs. If neither flag is "1", both radios are hidden and their
        // checked states are left unchanged.
        if (reserveByTimeType && reserveClsSchedType) { //皆是為可預約選項
            // byTime設為選取
            reserveByTimeRadio.setChecked(true);
            // 個人課表取消選取
            reserveClsSchedRadio.setChecked(false);
        } else if (reserveByTimeType) { //只有byTime為可預約選項
            reserveByTimeRadio.setChecked(true);
            reserveClsSchedRadio.setChecked(false);
        } else if (reserveClsSchedType) { //只有個人課表為可預約選項
            reserveByTimeRadio.setChecked(false);
            reserveClsSchedRadio.setChecked(true);
        }
    }

    /**
     * Redraws all four date and time labels from the string fields. Empty dates are first filled
     * from DateTools.currentTimestamp, so after the first call both dates are set.
     */
    private void refreshDateTexts() {
        if (startDate.isEmpty()) {
            startDate = DateTools.currentTimestamp(8);
        }
        startDateText.setText(DateTools.formatByStyle(startDate, true, "71"));
        startTimeText.setText(DateTools.formatTime(startTime));

        if (endDate.isEmpty()) {
            endDate = DateTools.currentTimestamp(8);
        }
        endDateText.setText(DateTools.formatByStyle(endDate, true, "71"));
        endTimeText.setText(DateTools.formatTime(endTime));
    }

    /**
     * Depends on setContentView having run in onCreate, and on the adapter already existing,
     * because it attaches the adapter here.
     */
    private void bindViews() {
        // recyclerView
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // layout find id
        titleText = findViewById(R.id.titleText);
        statusText = findViewById(R.id.statusText);
        equipDetailText = findViewById(R.id.equipDetailText);
        typeText = findViewById(R.id.typeText);
        teacherNameText = findViewById(R.id.teanameText);

        startDateText = findViewById(R.id.sdateText);
        startTimeText = findViewById(R.id.stimeText);
        endDateText = findViewById(R.id.edateText);
        endTimeText = findViewById(R.id.etimeText);

        hintText = findViewById(R.id.hintText);
        memoEdit = findViewById(R.id.memoEdit);

        groupTag = findViewById(R.id.groupTag);
        statusLayout = findViewById(R.id.statusLayout);
        confirmBtn = findViewById(R.id.confirmBtn);

        sesemRadio = findViewById(R.id.sesemRadio);
        dateRadio = findViewById(R.id.dateRadio);
        reserveLayout = findViewById(R.id.reserveLayout);
        equipCountLayout = findViewById(R.id.equipCountLayout);

        selectClsSchedText = findViewById(R.id.tv_select_cls_sched);
        reserveByTimeRadio = findViewById(R.id.radio_reserve_bytime);
        reserveClsSchedRadio = findViewById(R.id.radio_reserve_cls_sched);
        linearEdate = findViewById(R.id.linear_edate);
        linearClsSched = findViewById(R.id.linear_cls_sched);
    }

    private void setListeners() {
        startDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A rapid repeat tap is ignored so two date dialogs do not open on top of each
                // other.
                if(AppGlobals.getInstance().isRapidTap()) return;

                startDatePickerDialog = new DatePickerDialog(
                        LordeToReserveActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                                String yearStr = String.valueOf(year);
                                // DatePicker months are zero-based, so month 2 becomes "3" and is
                                // padded to "03"; month < 9 is exactly the case where month + 1
                                // has one digit. Likewise day 5 becomes "05".
                                String monthStr = String.valueOf(month + 1);
                                String dayStr = String.valueOf(day);
                                monthStr = month < 9 ? "0" + monthStr : monthStr;
                                dayStr = day < 10 ? "0" + dayStr : dayStr;

                                // Parsing the new date into startCalendar makes the next picker
                                // open on it. A parse failure is only logged and leaves the
                                // calendar as it was.
                                startDate = yearStr + monthStr + dayStr;

                                try {
                                    startCalendar.setTime(Objects.requireNonNull(dateFormat.parse(startDate)));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                refreshDateTexts();
                            }
                        },
                        startCalendar.get(Calendar.YEAR),
                        startCalendar.get(Calendar.MONTH),
                        startCalendar.get(Calendar.DAY_OF_MONTH)
                );
                startDatePickerDialog.show();
            }
        });

        startTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startTimePickerDialog = TimePickerDialog.newInstance(
                        (view1, hourOfDay, minute, second) -> {
                            String hour = String.valueOf(hourOfDay);
                            String min = String.valueOf(minute);
                            // Pads both parts to two digits, so hour 9 and minute 5 give "0905",
                            // the same HHmm form as the "0800" default.
                            hour = hourOfDay < 10 ? "0".concat(hour) : hour;
                            min = minute < 10 ? "0".concat(min) : min;

                            startTime = hour.concat(min);
                            startCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            startCalendar.set(Calendar.MINUTE, minute);
                            refreshDateTexts();
                        },
                        startCalendar.get(Calendar.HOUR_OF_DAY),
                        startCalendar.get(Calendar.MINUTE),
                        true
                );
                startTimePickerDialog.setTimeInterval(1, 1, 10);
                // Clearing the field on dismiss drops the reference to the closed dialog; a new
                // one is built on the next tap.
                startTimePickerDialog.setOnDismissListener(dlog -> startTimePickerDialog = null);
                startTimePickerDialog.show(getSupportFragmentManager(), "sTimePickerDialog");
            }
        });

        endDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same rapid-tap guard as the start-date picker.
                if(AppGlobals.getInstance().isRapidTap()) return;

                endDatePickerDialog = new DatePickerDialog(
                        LordeToReserveActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                                String yearStr = String.valueOf(year);
                                String monthStr = String.valueOf(month + 1);
                                String dayStr = String.valueOf(day);
                                monthStr = month < 9 ? "0" + monthStr : monthStr;
                                dayStr = day < 10 ? "0" + dayStr : dayStr;

                                endDate = yearStr + monthStr + dayStr;

                                try {
                                    endCalendar.setTime(Objects.requireNonNull(dateFormat.parse(endDate)));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                refreshDateTexts();
                                // Picking an end date checks dateRadio, whose listener unchecks
                                // sesemRadio, so submitByTime sends the end date instead of
                                // "0000".
                                dateRadio.setChecked(true);
                            }
                        },
                        endCalendar.get(Calendar.YEAR),
                        endCalendar.get(Calendar.MONTH),
                        endCalendar.get(Calendar.DAY_OF_MONTH)
                );
                endDatePickerDialog.show();
            }
        });

        endTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endTimePickerDialog = TimePickerDialog.newInstance(
                        (view1, hourOfDay, minute, second) -> {
                            String hour = String.valueOf(hourOfDay);
                            String min = String.valueOf(minute);
                            hour = hourOfDay < 10 ? "0".concat(hour) : hour;
                            min = minute < 10 ? "0".concat(min) : min;
                            endTime = hour.concat(min);

                            endCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            endCalendar.set(Calendar.MINUTE, minute);
                            refreshDateTexts();
                            // An end-time pick also switches to dateRadio, for the same reason as
                            // the end-date pick.
                            dateRadio.setChecked(true);
                        },
                        endCalendar.get(Calendar.HOUR_OF_DAY),
                        endCalendar.get(Calendar.MINUTE),
                        true
                );
                endTimePickerDialog.setTimeInterval(1, 1, 10);
                endTimePickerDialog.setOnDismissListener(dlog -> endTimePickerDialog = null);
                endTimePickerDialog.show(getSupportFragmentManager(), "eTimePickerDialog");
            }
        });

        // 選擇課程時段
        selectClsSchedText.setOnClickListener(v -> this.openSlotPicker(v));

        // sesemRadio and dateRadio uncheck each other when checked, keeping at most one selected.
        // sesemRadio decides whether the return time is sent as "0000".
        sesemRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    dateRadio.setChecked(false);
                }
            }
        });

        dateRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    sesemRadio.setChecked(false);
                }
            }
        });

        // 預約方式
        reserveByTimeRadio.setOnCheckedChangeListener((buttonView, isChecked) -> this.onReserveByTimeChecked(buttonView, isChecked));

        reserveClsSchedRadio.setOnCheckedChangeListener((buttonView, isChecked) -> this.onClsSchedChecked(buttonView, isChecked));

        confirmBtn.setOnClickListener(v -> this.onConfirmClick(v));

        // registerForActivityResult must run before the activity is started; that holds because
        // setListeners is reached from onCreate.
        selectLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onSlotsPicked(result));
    }

    /**
     * Time mode shows the start date, start time and end-date row and hides the period button;
     * class-period mode does the reverse. Entering time mode discards any picked periods and their
     * chips.
     */
    private void setReserveMode(String mode) {
        boolean isByTime = mode.equals("reserve_bytime");

        startDateText.setVisibility(isByTime ? View.VISIBLE : View.GONE);
        startTimeText.setVisibility(isByTime ? View.VISIBLE : View.GONE);
        selectClsSchedText.setVisibility(isByTime ? View.GONE : View.VISIBLE);
        linearEdate.setVisibility(isByTime ? View.VISIBLE : View.GONE);

        if (isByTime) { //依時段預約 清空選擇清單
            selectedSlots = new ArrayList<>();
            linearClsSched.removeAllViews();
        }
    }

    //api
    private void requestLordeTo() {
        progressDialog.setMessage("資料處理中");
        progressDialog.show();

        String requestPath, whereby, equip_bas_uuid;
        // optString uses group_uuid when that key exists and falls back to uuid otherwise. The
        // value is appended after the whereby filter to form the query path. The reply arrives in
        // onSuccess2 as getLordeTo.
        equip_bas_uuid = equipInfo.optString("group_uuid", equipInfo.optString("uuid"));

        // 一般借用
        whereby = "3@status=1:2,1@equip_bas_uuid=";
        requestPath = "web-equip-lend/res/oauth_data/equip_lend/whereby/" +
                whereby + equip_bas_uuid;

        JSONObject postData = new JSONObject();
        new ApiRequest3(this).request("getLordeTo", appGlobals.getTargetUrlBase(),
                requestPath, postData, appGlobals.getAccessToken(), 0);
    }

    //api
    private void requestEquipReserve() {
        progressDialog.setMessage("資料處理中");
        progressDialog.show();

        String requestPath, whereby, equip_bas_uuid;
        // Same uuid rule and filter as requestLordeTo, but against equip_reserve. The reply
        // arrives in onSuccess2 as getEquipReserve.
        equip_bas_uuid = equipInfo.optString("group_uuid", equipInfo.optString("uuid"));

                whereby = "3@status=1:2,1@equip_bas_uuid=";
        requestPath = "web-equip-lend/res/oauth_data/equip_reserve/whereby/"
                + whereby + equip_bas_uuid;

        JSONObject postData = new JSONObject();
        new ApiRequest3(this).request("getEquipReserve", appGlobals.getTargetUrlBase(),
                requestPath, postData, appGlobals.getAccessToken(), 0);
    }

    //Api
    private void requestLendStatus(String equipType, String uuid) {
        progressDialog.setMessage("資料處理中");
        progressDialog.show();

        JSONObject postData = new JSONObject();
        try {
            postData.put("type", equipType);
            postData.put("uuid", uuid);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // The reply arrives in onResultArray as getEquip, which dismisses the progress dialog.
        new ApiPostRequest(this).getEquip(appGlobals.getTargetUrlBase(),
                postData, appGlobals.getAccessToken());
    }

    /**
     * Shows the progress dialog and posts one reservation; the reply arrives in onResultArray as
     * reserveEquip. In class-period mode this runs once per merged range.
     */
    private void postReserve(JSONObject postData) {
        progressDialog.setMessage("資料處理中");
        progressDialog.show();

        new ApiPostRequest(this).reserveEquip(appGlobals.getTargetUrlBase(),
                postData, appGlobals.getAccessToken());
    }

    @Override
    public void onResult(final JSONObject result, String ApiName) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    progressDialog.dismiss();
                    String messageStr;
                    if (result.has("message")) {
                        messageStr = result.getString("message");
                    } else {
                        messageStr = getString(R.string.unkoown_error);
                    }
                    String resultStr = messageStr.substring(messageStr.indexOf(":") + 1);
                    new AlertDialog.Builder(LordeToReserveActivity.this)
                            .setTitle(R.string.error)
                            .setMessage(resultStr)
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onResultArray(final JSONArray para, String ApiName, JSONObject extra) {
        AppLog.debug(simpleName, "ApiName = " + ApiName + " para = " + para);

        switch (ApiName) {
            case "reserveEquip":
                //預約結果
                runOnUiThread(() -> {
                    onReserveResult(para);
                });
                break;
            case "getEquip":
                //get the equipment data from api
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        try {
                            // Only the first element is used. Copying type from the original
                            // equipInfo keeps bindEquipInfo's group/single choice, which that
                            // field drives. A missing element throws and is only printed, so the
                            // first rendering stays.
                            JSONObject equipDetail = para.getJSONObject(0);
                            equipDetail.put("type", equipInfo.opt("type"));
                            bindEquipInfo(equipDetail);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
        }
    }

    /**
     * Finishes the activity; the back button, back key and successful booking all leave through
     * here.
     */
    public void closePage(){
        finish();
    }

    @Override
    public void onSuccess2(String apiName, String returnCode, JSONObject para, JSONArray paraArray) {
        AppLog.debug(simpleName, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + paraArray + " extra = " + para);
        switch (apiName) {
            case "getEquipReserve":
                runOnUiThread(() -> onReserveListResult(paraArray));
                break;
            case "getLordeTo":
                runOnUiThread(() -> onLendResult(paraArray));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppGlobals.getInstance().pushActivity(this);
        setContentView(R.layout.models_equip_lend_reserve);

        //initialize components
        initialize();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            closePage();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onFailure(String apiName, String returnCode, final JSONObject result) {
        //display error when there is some thing happened
        runOnUiThread(() -> {
            showErrorDialog(result);
        });
    }
}
