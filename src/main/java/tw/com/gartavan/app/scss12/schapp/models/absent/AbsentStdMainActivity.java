/*
 * Shows one student's leave records and lets a pending one be cancelled. onCreate fixes stdid and
 * action, builds the bar, buttons and LeaveAdapter, and then loadLeaves sends stdleave/select.
 * onSuccess2 routes replies by API name: it fills the adapter, or after cancelLeave it shows a
 * toast and reloads. The apply button starts StdLeaveApplyActivity for a result, and a RESULT_OK
 * return reloads the list; the settings button starts StdLeaveSettingActivity without expecting a
 * result.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiRequest3;
import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.AccountManager;
import app.date.DateTools;
import app.listener.ApiCallback;
import base.BaseActivity;
import user.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * One student's leave records (parent, student, or a teacher searching a student). Lists the
 * leaves from stdleave/select; a leave not yet approved can be cancelled (stdleave/delete) through
 * CancelLeaveClickListener, and 請假 opens StdLeaveApplyActivity. Extras: stdid, prog_name_en,
 * action ("checkrfidattend" from a push only changes the title).
 */
public class AbsentStdMainActivity extends BaseActivity implements ApiCallback {

    private final String tag = getClass().getSimpleName();
    private AppGlobals session;
    private UserInfo userInfo;
    /**
     * Student id that every request sends; it is 0 when neither the extra nor the signed-in user
     * gives one.
     */
    private int stdid;
    private String action;
    private RecyclerView recyclerView;
    private TextView emptyText;
    private LeaveAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_absent_std_main);
        session = AppGlobals.getInstance();
        userInfo = AccountManager.getInstance(this).getCurrentUser();
        // Opened from the homepage the screen shows the signed-in parent's or student's own child.
        stdid = getIntent().getIntExtra("stdid", userInfo.getStudentId().matches("\\d+") ? Integer.parseInt(userInfo.getStudentId()) : 0);
        // action only changes the title in setupNavigationBar and may be null.
        action = getIntent().getStringExtra("action");
        setupNavigationBar();
        recyclerView = findViewById(R.id.recyclerView);
        emptyText = findViewById(R.id.emptyText);
        findViewById(R.id.applyButton).setOnClickListener(v -> openApply());
        findViewById(R.id.settingButton).setOnClickListener(v -> startActivity(new Intent(this, StdLeaveSettingActivity.class)));
        adapter = new LeaveAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        loadLeaves();
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null,
                -1, v -> finish()));
        navigationBar.setTitle("checkrfidattend".equals(action) ? "到校紀錄" : "學生請假");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
        }
        ft.commit();
    }

    private void openApply() {
        Intent intent = new Intent(this, StdLeaveApplyActivity.class);
        intent.putExtra("stdid", stdid);
        intent.putExtra("isNewView", true);
        // Request code 1; onActivityResult reloads on any RESULT_OK without checking it.
        startActivityForResult(intent, 1);
    }

    private void loadLeaves() {
        JSONObject params = new JSONObject();
        try {
            // The same method name goes in the payload and serves as the API name of the request
            // below.
            params.put("method", "getStdLeave");
            params.put("stdid", stdid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiRequest3(this).request("getStdLeave", session.getTargetUrlBase(),
                "web-absent/service/oauth_data/stdleave/select", params, session.getAccessToken());
    }

    /**
     * Cancels (deletes) the leave with this id; called from ConfirmCancelListener.
     */
    void cancelLeave(int id) {
        JSONObject params = new JSONObject();
        try {
            // The leave id is sent together with the student id. The reply comes back under the
            // API name cancelLeave, which shows a toast and reloads in onSuccess2.
            params.put("id", id);
            params.put("stdid", stdid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiRequest3(this).request("cancelLeave", session.getTargetUrlBase(),
                "web-absent/service/oauth_data/stdleave/delete", params, session.getAccessToken());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // StdLeaveApplyActivity returns RESULT_OK after saving, so a new leave appears in the
        // list.
        if (resultCode == RESULT_OK) {
            loadLeaves();
        }
    }

    @Override
    public void onSuccess2(String apiName, String callbackKey, JSONObject extra, JSONArray result) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " result = " + result);
        // Replies under any other API name are ignored.
        switch (apiName) {
            case "getStdLeave":
                adapter.setItems(result);
                // The empty text shows only when the server returns no leaves.
                emptyText.setVisibility(result.length() == 0 ? View.VISIBLE : View.GONE);
                break;
            case "cancelLeave":
                Toast.makeText(this, "假單已註銷", Toast.LENGTH_SHORT).show();
                loadLeaves();
                break;
        }
    }

    @Override
    public void onFailure(String apiName, String callbackKey, JSONObject result) {
        String message = result != null ? result.optString("message", getString(R.string.unkoown_error)) : getString(R.string.unkoown_error);
        // Only the text after the first colon is shown; without a colon the whole message is
        // shown.
        Toast.makeText(this, message.substring(message.indexOf(":") + 1), Toast.LENGTH_SHORT).show();
    }

    /**
     * Leave rows: dates, lessons, type, reason and approval state. Only an unapproved leave
     * (status "0") shows the cancel button.
     */
    class LeaveAdapter extends RecyclerView.Adapter<LeaveAdapter.ViewHolder> {
        final AbsentStdMainActivity activity;
        /**
         * Replaced wholesale by setItems; it starts empty so no rows show before the first reply.
         */
        private JSONArray items = new JSONArray();

        LeaveAdapter(AbsentStdMainActivity activity) {
            this.activity = activity;
        }

        void setItems(JSONArray items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_absent_std_leave, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            JSONObject item = items.optJSONObject(position);
            // Both ends go through DateTools.formatDate with the pattern yyyy/MM/dd and are joined
            // by " ~ ".
            holder.dateText.setText(DateTools.formatDate(item.optString("sdate"), "yyyy/MM/dd") + " ~ " + DateTools.formatDate(item.optString("edate"), "yyyy/MM/dd"));
            holder.typeText.setText(item.optString("abslibname") + " " + item.optString("lsn"));
            holder.reasonText.setText(item.optString("reason"));
            String status = item.optString("status");
            // Status "1" reads approved and "2" returned; any other value, including a missing
            // one, reads pending.
            holder.statusText.setText("1".equals(status) ? "已核准" : "2".equals(status) ? "已退回" : "待審核");
            // The cancel button shows for status "0" or a missing status, since optString gives ""
            // for a missing key. A status such as "3" reads pending yet has no cancel button.
            holder.cancelText.setVisibility("0".equals(status) || status.isEmpty() ? View.VISIBLE : View.GONE);
            // The listener is set on every bind, even when the button is hidden, so a recycled row
            // never keeps the previous row's leave.
            holder.cancelText.setOnClickListener(new CancelLeaveClickListener(this, item));
        }

        @Override
        public int getItemCount() {
            return items.length();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView dateText;
            TextView typeText;
            TextView reasonText;
            TextView statusText;
            TextView cancelText;

            ViewHolder(View v) {
                super(v);
                dateText = v.findViewById(R.id.dateText);
                typeText = v.findViewById(R.id.typeText);
                reasonText = v.findViewById(R.id.reasonText);
                statusText = v.findViewById(R.id.statusText);
                cancelText = v.findViewById(R.id.cancelText);
            }
        }
    }
}
