/*
 * Lists the students of one class, given by the classid extra, with their honour counts, and opens
 * a student's records on tap. onCreate sets the bar, shows the class name found in
 * TeacherClassStore, sets up the list and calls loadStudents. loadStudents shows a progress dialog
 * and fetches getClsList. The callback fills RecyclerAdapter, whose bindItem shows seat number,
 * name and count and starts SrvhroPersonalActivity with the row's stdid. Errors are shown in a
 * styled dialog.
 */
package tw.com.gartavan.app.scss12.schapp.models.srvhro;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.client.ApiRequest;

import app.apipath.ApiPaths;
import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.TeacherClassStore;
import app.ui.StyledDialogBuilder;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;

import base.BaseActivity;

import user.ClassInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.Modeltop;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 榮譽榜：一個班級（extra classid）的學生與各自的榮譽筆數，點選學生看個人榮譽紀錄。
 */
public class SrvhroStdListActivity extends BaseActivity {
    private AppGlobals session;
    private String classId;
    private RecyclerAdapter adapter;
    private AlleTextView emptyText;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_srvhro_std_list);
        AppGlobals.getInstance().pushActivity(this);
        session = AppGlobals.getInstance();
        // getStringExtra gives null when the extra is absent; the value is sent as it is.
        classId = getIntent().getStringExtra("classid");
        progressDialog = new ProgressDialog(this);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, Modeltop.newInstance("榮譽榜", 4));
        } else {
            transaction.replace(R.id.modeltopLayout, Modeltop.newInstance("榮譽榜", 4));
        }
        transaction.commitAllowingStateLoss();

        AlleTextView classNameText = findViewById(R.id.tv_classname);
        ClassInfo classInfo = TeacherClassStore.getInstance(this).findByClassId(classId);
        // A class not found in TeacherClassStore leaves the header blank; the list is still
        // requested.
        classNameText.setText(classInfo == null ? "" : classInfo.getClassName());
        emptyText = findViewById(R.id.tv_empty);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        adapter = new RecyclerAdapter(this, R.layout.item_srvhro_row, this::bindItem);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        loadStudents();
    }

    private void bindItem(ItemHolder holder, JSONObject data, int position) {
        AlleTextView titleText = holder.getView(R.id.tv_title);
        AlleTextView subText = holder.getView(R.id.tv_sub);
        // The seat number comes from the no field; a no of 5 gives "5號 " followed by the name.
        titleText.setText(String.format("%s號 %s", data.optString("no"), data.optString("name")));
        // A row without count shows 榮譽 0 筆.
        subText.setText(String.format("榮譽 %s 筆", data.optString("count", "0")));
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(this, SrvhroPersonalActivity.class);
            // The id is passed as a string, which SrvhroPersonalActivity reads back with
            // getStringExtra.
            intent.putExtra("stdid", data.optString("stdid"));
            startActivity(intent);
        });
    }

    private void loadStudents() {
        try {
            // The dialog goes up before the call, and both callbacks below dismiss it.
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();
            JSONObject para = new JSONObject();
            para.put("classid", classId);
            // Same template scheme as the personal screen, ending in getClsList instead of
            // getStdRecord.
            String url = ApiPaths.resolveUrl("b/srvhro/{router}/{auth}/srvhro_std/r/getClsList", "srvhro");
            new ApiRequest(session.getTargetUrlBase(), url)
                    .setPayload(para)
                    .setAccessToken(session.getAccessToken())
                    .executeSyit("GET", new ApiRequest.ResultCallback() {
                        @Override
                        public void onSuccess(JSONArray array, JSONObject extra) {
                            AppLog.debug(tag, "getClsList = " + array);
                            progressDialog.dismiss();
                            adapter.setData(array);
                            // The empty-state text appears only when the class answer has no rows.
                            emptyText.setVisibility(array.length() == 0 ? View.VISIBLE : View.GONE);
                        }

                        @Override
                        public void onError(String errorMsg) {
                            progressDialog.dismiss();
                            StyledDialogBuilder.with(SrvhroStdListActivity.this)
                                    .setMessageText(errorMsg)
                                    .show();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
