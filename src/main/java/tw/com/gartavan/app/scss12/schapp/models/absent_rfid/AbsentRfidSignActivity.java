/*
 * Records arrival sign-ins offline: each submitted card number is stored with a timestamp through
 * AbsentRecordStore, and the list below is rebuilt from that store after every sign. onCreate
 * wires both the field's editor action and the button to sign(), which checks the input, stores
 * it, clears the field and calls showRecords(). showRecords reads the whole stored array and
 * drives the count label, the adapter and the empty view. The store holds the records, so the list
 * shows whatever is saved there, including entries from earlier visits.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent_rfid;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;
import app.core2.AbsentRecordStore;
import app.date.DateTools;
import base.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Offline arrival sign-in: a card read by the RFID reader (which types the card number and Enter) or
 * typed by hand is stored with the time in AbsentRecordStore; AbsentRfidMainActivity syncs them.
 */
public class AbsentRfidSignActivity extends BaseActivity {
    private EditText cardEdit;
    private TextView countText;
    private TextView emptyText;
    private RecyclerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_absent_rfid_sign);
        setupNavigationBar();

        cardEdit = findViewById(R.id.cardEdit);
        countText = findViewById(R.id.countText);
        emptyText = findViewById(R.id.emptyText);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        // Rows are bound by the static bindRecord, so the adapter keeps no reference back to this
        // activity.
        adapter = new RecyclerAdapter(this, R.layout.item_absent_text_row, AbsentRfidSignActivity::bindRecord);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // A soft keyboard Done action and a hardware Enter key both trigger a sign, so a reader
        // that types the number followed by Enter signs without a tap.
        cardEdit.setOnEditorActionListener((v, actionId, event) -> {
            // Only a key-down Enter counts, so the matching key-up does not store a second record;
            // returning true consumes the event.
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                sign();
                return true;
            }
            return false;
        });
        findViewById(R.id.signBtn).setOnClickListener(v -> sign());
        showRecords();
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null,
                -1, v -> finish()));
        navigationBar.setTitle("刷卡簽到");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Adding when the container is empty and replacing otherwise keeps a single navigation bar
        // in modeltopLayout.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
        }
        ft.commit();
    }

    private void sign() {
        String card = cardEdit.getText().toString().trim();
        // A blank or whitespace-only entry stores nothing and only shows a prompt.
        if (card.isEmpty()) {
            Toast.makeText(this, "請感應卡片或輸入卡號", Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject info = new JSONObject();
        try {
            info.put("card_no", card);
            // The time uses yyyyMMddHHmmss, so a sign at 8:05:09 in the morning yields a string
            // ending in "080509".
            info.put("sign_time", new SimpleDateFormat("yyyyMMddHHmmss", Locale.TAIWAN).format(new Date()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A JSONException above is only printed; the object is still stored with the keys already
        // put.
        AbsentRecordStore.get(this).addSignInfo(info);
        // Clearing the field leaves it empty for the next card read.
        cardEdit.setText("");
        Toast.makeText(this, "簽到完成", Toast.LENGTH_SHORT).show();
        showRecords();
    }

    private void showRecords() {
        JSONArray infos = AbsentRecordStore.get(this).getSignInfos();
        // The label shows the number of records currently in the store.
        countText.setText(String.format("尚未同步 %d 筆", infos.length()));
        adapter.setData(infos);
        emptyText.setVisibility(infos.length() == 0 ? View.VISIBLE : View.GONE);
    }

    static void bindRecord(ItemHolder holder, JSONObject item, int position) {
        ((TextView) holder.getView(R.id.titleText)).setText(item.optString("card_no"));
        ((TextView) holder.getView(R.id.subText)).setText(DateTools.formatByStyle(item.optString("sign_time"), false, "6"));
    }
}
