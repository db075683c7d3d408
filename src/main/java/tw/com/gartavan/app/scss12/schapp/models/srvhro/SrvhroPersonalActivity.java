/*
 * Shows the honour records of one student, given by the stdid extra. onCreate puts up the bar,
 * looks the name up in StudentRepository, wires a RecyclerView to RecyclerAdapter with bindItem
 * and calls loadRecords. loadRecords shows a progress dialog and sends getStdRecord through
 * ApiRequest. In the callback it dismisses the dialog and either fills the list or shows the error
 * in a styled dialog. SrvhroStdListActivity opens this screen with the stdid of the tapped row.
 */
package tw.com.gartavan.app.scss12.schapp.models.srvhro;

import android.app.ProgressDialog;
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
import app.core2.StudentRepository;
import app.ui.StyledDialogBuilder;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;

import base.BaseActivity;

import user.StudentInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.Modeltop;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 榮譽榜：一位學生（extra stdid）的榮譽紀錄（日期與事項）。
 */
public class SrvhroPersonalActivity extends BaseActivity {
    private AppGlobals session;
    private String stdId;
    private RecyclerAdapter adapter;
    private AlleTextView emptyText;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_srvhro_personal);
        AppGlobals.getInstance().pushActivity(this);
        session = AppGlobals.getInstance();
        // Read as a string, unlike ServiceStdRecordActivity, which reads an int; getStringExtra
        // returns null when the extra is absent.
        stdId = getIntent().getStringExtra("stdid");
        progressDialog = new ProgressDialog(this);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, Modeltop.newInstance("榮譽榜", 4));
        } else {
            transaction.replace(R.id.modeltopLayout, Modeltop.newInstance("榮譽榜", 4));
        }
        transaction.commitAllowingStateLoss();

        AlleTextView nameText = findViewById(R.id.tv_stdname);
        StudentInfo student = StudentRepository.getInstance(this).getStudent(stdId);
        // An unknown student leaves the name blank, but the records are still requested.
        nameText.setText(student == null ? "" : student.getName());
        emptyText = findViewById(R.id.tv_empty);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        adapter = new RecyclerAdapter(this, R.layout.item_srvhro_row, this::bindItem);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        loadRecords();
    }

    private void bindItem(ItemHolder holder, JSONObject data, int position) {
        AlleTextView titleText = holder.getView(R.id.tv_title);
        AlleTextView subText = holder.getView(R.id.tv_sub);
        titleText.setText(data.optString("title"));
        // Each record shows its title above its date.
        subText.setText(data.optString("date"));
    }

    private void loadRecords() {
        try {
            // The dialog goes up before the call, and both callbacks dismiss it.
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();
            JSONObject para = new JSONObject();
            para.put("stdid", stdId);
            // The path template and the module name srvhro are passed to ApiPaths.resolveUrl,
            // which receives the {router} and {auth} placeholders as they stand.
            String url = ApiPaths.resolveUrl("b/srvhro/{router}/{auth}/srvhro_std/r/getStdRecord", "srvhro");
            new ApiRequest(session.getTargetUrlBase(), url)
                    .setPayload(para)
                    .setAccessToken(session.getAccessToken())
                    .executeSyit("GET", new ApiRequest.ResultCallback() {
                        @Override
                        public void onSuccess(JSONArray array, JSONObject extra) {
                            AppLog.debug(tag, "getStdRecord = " + array);
                            progressDialog.dismiss();
                            adapter.setData(array);
                            // The empty-state text appears only when the answer has no records.
                            emptyText.setVisibility(array.length() == 0 ? View.VISIBLE : View.GONE);
                        }

                        @Override
                        public void onError(String errorMsg) {
                            progressDialog.dismiss();
                            StyledDialogBuilder.with(SrvhroPersonalActivity.this)
                                    .setMessageText(errorMsg)
                                    .show();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
