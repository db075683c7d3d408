/*
 * Shows one equipment record and lets the user go on to book it. The record is taken from the
 * shared user info slot in AppGlobals, where the list screen puts it, and is shown as label: value
 * text rows. The reserve button passes the same record on through that slot and starts the reserve
 * screen. When that screen comes back with RESULT_OK, this one passes RESULT_OK up and finishes.
 */
package tw.com.gartavan.app.scss12.schapp.models.equip_lend;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import org.json.JSONObject;

import app.core.AppGlobals;
import app.date.DateTools;
import base.BaseActivity;
import lordeto.LordeToCache;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 一筆設備或借用紀錄的明細（由 AppGlobals.getUserInfo 交來）。「我要預約」開啟預約畫面，
 * 預約完成時以 RESULT_OK 返回。
 */
public class LordeToDetailActivity extends BaseActivity {
    private JSONObject equipInfo;
    private LinearLayout contentLayout;

    /**
     * Registered as a field so it exists before the activity starts, as registerForActivityResult
     * requires. Any result other than RESULT_OK leaves this screen open.
     */
    private final ActivityResultLauncher<Intent> reserveLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_campus_detail);
        equipInfo = AppGlobals.getInstance().getUserInfo();
        // An empty object makes every optString below return empty text instead of failing on
        // null.
        if (equipInfo == null) equipInfo = new JSONObject();

        setupNavigationBar();
        contentLayout = findViewById(R.id.contentLayout);
        showDetail();

        Button reserveButton = findViewById(R.id.actionButton);
        reserveButton.setText("我要預約");
        reserveButton.setVisibility(android.view.View.VISIBLE);
        reserveButton.setOnClickListener(v -> openReserve());
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null,
                -1, v -> finish()));
        navigationBar.setTitle("設備明細");
        navigationBar.setBarColor("#415072");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
        }
        ft.commit();
    }

    private void showDetail() {
        String libName = "";
        // The category name comes from the cached library map, keyed by equip_lib_uuid. Without an
        // entry, the 類別 row is left blank.
        if (LordeToCache.equipLibDetailMap.containsKey(equipInfo.optString("equip_lib_uuid"))) {
            libName = ((JSONObject) LordeToCache.equipLibDetailMap.get(equipInfo.optString("equip_lib_uuid"))).optString("lib_name");
        }
        addRow("設備名稱", equipInfo.optString("name"));
        addRow("類別", libName);
        addRow("型態", "group".equals(equipInfo.optString("type")) ? "群組" : "單一設備");
        // Time rows appear only when the record has those keys. An s_return_time of 0000 shows
        // 學期末.
        if (equipInfo.has("s_lend_time")) {
            addRow("借用時間", DateTools.formatByStyle(equipInfo.optString("s_lend_time"), true, "8"));
        }
        if (equipInfo.has("s_return_time")) {
            String returnTime = equipInfo.optString("s_return_time");
            addRow("歸還時間", "0000".equals(returnTime) ? "學期末" : DateTools.formatByStyle(returnTime, true, "8"));
        }
    }

    private void addRow(String label, String value) {
        TextView text = new TextView(this);
        // setTextSize takes sp here, while setPadding takes pixels, so the vertical padding does
        // not scale with screen density.
        text.setTextSize(16);
        text.setPadding(0, 8, 0, 8);
        text.setText(String.format("%s：%s", label, value));
        contentLayout.addView(text);
    }

    private void openReserve() {
        // isRapidTap stops a double tap from launching the reserve screen twice.
        if (AppGlobals.getInstance().isRapidTap()) return;
        AppGlobals.getInstance().setUserInfo(equipInfo);
        reserveLauncher.launch(new Intent(this, LordeToReserveActivity.class));
    }
}
