/*
 * Read-only list of the sign-in records held in AbsentRecordStore on this device. They are loaded
 * once in onCreate and bound with AbsentRfidSignActivity.bindRecord, so rows look the same as on
 * that screen. Nothing here changes or syncs the records.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent_rfid;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.RecyclerAdapter;
import app.core2.AbsentRecordStore;
import base.BaseActivity;

import org.json.JSONArray;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * The offline sign-ins kept on this device (AbsentRecordStore) that are not synced yet.
 */
public class AbsentRfidRecordActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_absent_rfid_record);

        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null,
                -1, v -> finish()));
        navigationBar.setTitle("補簽到紀錄");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // After recreation, a restored bar is replaced instead of a second one being added.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
        }
        ft.commit();

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        RecyclerAdapter adapter = new RecyclerAdapter(this, R.layout.item_absent_text_row, AbsentRfidSignActivity::bindRecord);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        // Read only once. Records added while this screen stays open appear only after it is
        // reopened.
        JSONArray infos = AbsentRecordStore.get(this).getSignInfos();
        adapter.setData(infos);
        ((TextView) findViewById(R.id.emptyText)).setVisibility(infos.length() == 0 ? View.VISIBLE : View.GONE);
    }
}
