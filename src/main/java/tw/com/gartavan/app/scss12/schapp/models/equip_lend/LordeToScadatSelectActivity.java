/*
 * Lets the user pick lesson periods across one or more days for a booking and returns them to the
 * caller. On start it requests the semester's period list from the nabslsn service; the result
 * both fills the list and replaces the shared TimeSlotStoreProvider data. The list always shows
 * the periods of the current selectDate, while selectMap keeps the picks of every visited day.
 * Tapping a row toggles that period for the shown day, the date dialog switches days and redraws,
 * and confirm hands selectMap back only when at least one period is picked.
 */
package tw.com.gartavan.app.scss12.schapp.models.equip_lend;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;
import app.api.ApiRequest3;
import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.AccountManager;
import app.core2.TimeSlotStoreProvider;
import app.date.DateTools;
import app.listener.ApiCallback;
import base.BaseActivity;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.yunlinschapp.R;
import user.UserInfo;

/**
 * 依課表選擇預約時段：選日期後勾選節次（nabslsn），可跨多日。確定後以 extra "select_map"
 * 回傳 日期(yyyyMMdd) → 節次清單。
 */
public class LordeToScadatSelectActivity extends BaseActivity implements ApiCallback {
    private final String tag = getClass().getSimpleName();
    /**
     * Day key to the chosen periods' absorder values; a day with no picks has no key at all, so an
     * empty map means nothing is selected.
     */
    private final HashMap<String, ArrayList<Integer>> selectMap = new HashMap<>();
    /**
     * Starts on today; pickDate reads its first eight characters as year, month and day, so it
     * must keep the yyyyMMdd shape.
     */
    private String selectDate = DateTools.currentTimestamp(8);
    private TextView dateText;
    private RecyclerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lordeto_scadat_select);
        setupNavigationBar();

        dateText = findViewById(R.id.dateText);
        dateText.setOnClickListener(v -> pickDate());
        findViewById(R.id.confirmButton).setOnClickListener(v -> confirm());
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        // Rows are drawn by bindRow, which reads selectMap for the shown day, so any change of day
        // or selection must notify the adapter.
        adapter = new RecyclerAdapter(this, R.layout.item_campus_text_row, this::bindRow);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        showDate();
        // The list stays empty until the nabslsn response reaches onSuccess2.
        loadSlots();
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null,
                -1, v -> finish()));
        navigationBar.setTitle("選擇課程時段");
        navigationBar.setBarColor("#415072");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // An existing bar in the container, as after the activity is recreated, is replaced rather
        // than stacked under a second one.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
        }
        ft.commit();
    }

    private void loadSlots() {
        UserInfo user = AccountManager.getInstance(this).getCurrentUser();
        AppGlobals session = AppGlobals.getInstance();
        JSONObject params = new JSONObject();
        // A JSONException here is only logged, and the request still goes out with whatever fields
        // were set.
        try {
            params.put("seyear", user.getSchoolYear());
            params.put("sesem", user.getSemester());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiRequest3(this).request("nabslsn", session.getTargetUrlBase(),
                "oauth_data/service/web-lsnmgt/nabslsn/select", params, session.getAccessToken());
    }

    private void pickDate() {
        int year = Integer.parseInt(selectDate.substring(0, 4));
        // The dialog counts months from zero, so a month part of 03 becomes 2.
        int month = Integer.parseInt(selectDate.substring(4, 6)) - 1;
        int day = Integer.parseInt(selectDate.substring(6, 8));
        new DatePickerDialog(this, (view, y, m, d) -> {
            selectDate = DateTools.formatYmd(y, m, d);
            showDate();
        }, year, month, day).show();
    }

    private void showDate() {
        dateText.setText(DateTools.formatDate(selectDate, "yyyy/MM/dd(E)"));
        // A full redraw is needed because every row's selected state depends on the new day.
        adapter.notifyDataSetChanged();
    }

    private void bindRow(ItemHolder holder, JSONObject slot, int position) {
        // absorder identifies the period both in the map and on screen; a row without it reads as
        // 0.
        int absOrder = slot.optInt("absorder");
        ArrayList<Integer> periods = selectMap.get(selectDate);
        boolean selected = periods != null && periods.contains(absOrder);
        ((TextView) holder.getView(R.id.titleText)).setText(slot.optString("name"));
        ((TextView) holder.getView(R.id.subText)).setText(String.format("%s-%s",
                DateTools.formatTime(slot.optString("stime")), DateTools.formatTime(slot.optString("etime"))));
        ((TextView) holder.getView(R.id.statusText)).setText(selected ? "已選擇" : "");
        holder.itemView.setBackgroundColor(selected ? Color.parseColor("#b1dfea") : Color.WHITE);
        // The tap handler captures the adapter position, so toggle can redraw just that row.
        holder.itemView.setOnClickListener(v -> toggle(absOrder, position));
    }

    private void toggle(int absOrder, int position) {
        ArrayList<Integer> periods = selectMap.get(selectDate);
        // A day gets its list on first pick.
        if (periods == null) {
            periods = new ArrayList<>();
            selectMap.put(selectDate, periods);
        }
        if (periods.contains(absOrder)) {
            // Boxing is required: remove(int) would delete by index, not by value, and could hit
            // the wrong entry or go out of range.
            periods.remove(Integer.valueOf(absOrder));
            // Dropping the emptied day keeps the rule that a present key has at least one period,
            // which confirm's isEmpty check relies on.
            if (periods.isEmpty()) selectMap.remove(selectDate);
        } else {
            // Duplicates cannot arise because a period already present takes the removal branch.
            periods.add(absOrder);
        }
        adapter.notifyItemChanged(position);
    }

    private void confirm() {
        if (selectMap.isEmpty()) {
            Toast.makeText(this, "請選擇課程時段", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent data = new Intent();
        // The HashMap goes in as a Serializable extra, so the caller reads it back with
        // getSerializableExtra and a cast.
        data.putExtra("select_map", selectMap);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onSuccess2(String apiName, String callbackKey, JSONObject extra, JSONArray result) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " result = " + result);
        if ("nabslsn".equals(apiName)) {
            // 預約畫面以節次查時段，一併更新共用的節次資料
            TimeSlotStoreProvider.getInstance().clear();
            TimeSlotStoreProvider.getInstance().loadSlots(result);
            adapter.setData(result);
        }
    }

    @Override
    public void onFailure(String apiName, String callbackKey, JSONObject result) {
        String message = result != null ? result.optString("message", getString(R.string.unkoown_error)) : getString(R.string.unkoown_error);
        // Only the text after the first colon is shown, so "E01:Not allowed" becomes "Not
        // allowed"; with no colon indexOf gives -1 and the whole message is kept.
        Toast.makeText(this, message.substring(message.indexOf(":") + 1), Toast.LENGTH_SHORT).show();
    }
}
