/*
 * Shows a filterable list of travel records from a server and lets the user add, edit or revoke a
 * record, or download its attachments. Each row shows nation, place, date range, contact, memo,
 * submitter and revocation state. At setup, initViews sets the date range to the current month,
 * requests the school's position data and loads the first list. The filter widgets write into
 * shared fields (dates, department, positions, chosen teacher), and loadList turns those fields
 * into request parameters. Every request names this activity as listener, and replies come back
 * through onResultArray or onResult keyed by api name, where the shared progress dialog is
 * dismissed. A download takes two steps: the reply supplies a uuid, then DownloadUtil fetches the
 * binary and onDownloadResult opens it.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.RecyclerAdapter;
import app.api.AccessTokenApi;
import app.api.LeaveAgentApi;
import app.core.AppGlobals;
import app.core.AppLog;
import app.date.DateTools;
import app.download.DownloadCallback;
import app.download.DownloadUtil;
import app.download.FileUtil;
import app.listener.UploadResultListener;
import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;

import app.core2.AccountManager;
import app.core2.ContactRepository;

import base.BaseActivity;

import user.ContactInfo;
import user.UserInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * 出國報備 列表：查詢 / 篩選 / 下載 / 編輯 / 註銷
 */
public class NewLeaveAgentGoabroad extends BaseActivity
        implements UploadResultListener, DownloadCallback {

    /**
     * Simple class name used as log tag: the text after the last dot of the fully qualified name.
     */
    private final String logTag = this.getClass().getName()
            .substring(this.getClass().getName().lastIndexOf(".") + 1);
    private AppGlobals apiConfig;
    private UserInfo userInfo;
    /**
     * One dialog shared by list loading, revoking and downloading. Each request shows it and
     * whichever callback arrives dismisses it, so downloadGoabroad reads its visibility as "a
     * request is in flight".
     */
    private ProgressDialog progressDialog;

    // Views
    private RecyclerView recyclerView;
    private AlleTextView tvDept, tvPerson, tvStartDate, tvEndDate, tvQuery;
    private CheckBox chkExcludeRevoke;
    private LinearLayout layoutExcludeRevoke, linearStartDate, linearEndDate;

    // Adapter
    private RecyclerAdapter adapter;

    // 篩選條件
    private String startDate, endDate;
    /**
     * Department entries from the getSchposition reply. The array starts empty, so showDeptPicker
     * does nothing until that reply arrives.
     */
    private JSONArray deptList = new JSONArray();
    /**
     * null means no department filter (the "all" choice). It also gates showPersonPicker and
     * decides whether collectTeaIds expands positions.
     */
    private String selectedDeptName = null;
    private JSONArray selectedPositions = new JSONArray();
    /**
     * Takes priority over the department in collectTeaIds. Every department choice clears it, so
     * it cannot point outside the current department.
     */
    private String selectedTeaId = null;

    /**
     * Set by downloadGoabroad and read later in onResultArray when the download reply arrives, so
     * it must stay unchanged between the two.
     */
    private String downloadFileName;

    // ─── Lifecycle ────────────────────────────────────────────────────────────

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiConfig = AppGlobals.getInstance();
        apiConfig.pushActivity(this);
        // The layout must be set before initViews, since bindViews looks its views up in it.
        setContentView(R.layout.activity_new_leave_agent_goabroad);
        initViews();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 3301 is the request code openEditor passes. Only a RESULT_OK return from that editor
        // reloads the list; any other result leaves it as is.
        if (requestCode == 3301 && resultCode == RESULT_OK) loadList();
    }

    // ─── Init ─────────────────────────────────────────────────────────────────

    private void initViews() {
        // Loaded before anything else because buildTeacherList needs the school number from this
        // user.
        userInfo = AccountManager.getInstance(this).getCurrentUser();
        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);

        // Views must be bound first, since the styling, the listeners and the default date text
        // below all use them.
        bindViews();
        styleButtons();
        setupToolbar();
        setupRecycler();
        setupListeners();

        // 預設日期：本月1日~月底
        String today = DateTools.currentTimestamp(8);
        // The timestamp is read as year in characters 0–3 and month in 4–5, so both bounds are
        // built as yyyyMMdd strings. For a 30-day month startDate ends in "01" and endDate in
        // "30"; "%02d" keeps the day two digits wide.
        String thisMonth = today.substring(0, 6);
        int y = Integer.parseInt(today.substring(0, 4));
        int m = Integer.parseInt(today.substring(4, 6));
        int days = DateTools.daysInMonth(y, m);
        startDate = thisMonth + "01";
        endDate = thisMonth + String.format(Locale.TAIWAN, "%02d", days);
        tvStartDate.setText(DateTools.formatDate(startDate, "YYY-MM-dd"));
        tvEndDate.setText(DateTools.formatDate(endDate, "YYY-MM-dd"));
        // Revoked records are hidden by default; loadList sends this state as excluderevoke "1".
        chkExcludeRevoke.setChecked(true);

        // Both requests go out at once, and the department list only feeds the pickers, so the
        // first list is not filtered by department.
        loadPositions();
        loadList();
    }

    private void bindViews() {
        recyclerView = findViewById(R.id.recyclerView);
        tvDept = findViewById(R.id.tv_dept);
        tvPerson = findViewById(R.id.tv_person);
        tvStartDate = findViewById(R.id.tv_sdate);
        tvEndDate = findViewById(R.id.tv_edate);
        tvQuery = findViewById(R.id.btn_query);
        chkExcludeRevoke = findViewById(R.id.chk_exclude_revoke);
        layoutExcludeRevoke = findViewById(R.id.layout_exclude_revoke);
        linearStartDate = findViewById(R.id.linear_sdate);
        linearEndDate = findViewById(R.id.linear_edate);
    }

    private void styleButtons() {
        ViewStyler.with(this).backgroundColor("#FFFFFF")
                .stroke(1f, "#CCCCCC").cornerRadius(6f).applyTo(new View[]{tvDept, tvPerson});
        ViewStyler.with(this).backgroundColor("#007BA1").cornerRadius(6f).applyTo(tvQuery);
    }

    private void setupToolbar() {
        NavigationBar bar = NavigationBar.newInstance();
        bar.setLeftView(NavigationBar.createButton(this,
                R.drawable.icon_chevron_left, null, null, Color.WHITE, v -> finish()));
        bar.setTitle("出國報備註記");
        bar.setRightView(NavigationBar.createTextButton(this, "新增", null, Color.WHITE, v -> openEditor(null)),
                getResources().getDimension(R.dimen.margin));
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tx = fm.beginTransaction();
        // Adds the bar on the first run and replaces the fragment already in the container
        // otherwise, so the container holds one bar.
        if (fm.findFragmentById(R.id.modeltopLayout) == null)
            tx.add(R.id.modeltopLayout, bar);
        else
            tx.replace(R.id.modeltopLayout, bar);
        // commitAllowingStateLoss does not throw if the activity state has already been saved.
        tx.commitAllowingStateLoss();
    }

    private void setupListeners() {
        tvDept.setOnClickListener(v -> showDeptPicker());
        tvPerson.setOnClickListener(v -> showPersonPicker());
        // Tapping anywhere on the row toggles the check box, not only the box itself.
        layoutExcludeRevoke.setOnClickListener(v -> chkExcludeRevoke.setChecked(!chkExcludeRevoke.isChecked()));
        linearStartDate.setOnClickListener(v -> showDatePicker(true));
        linearEndDate.setOnClickListener(v -> showDatePicker(false));
        // Changing a filter does not reload; only this button, an editor result or a revoke reply
        // calls loadList.
        tvQuery.setOnClickListener(v -> loadList());
    }

    private void setupRecycler() {
        adapter = new RecyclerAdapter(this, R.layout.item_goabroad, (holder, item, position) -> {
            AlleTextView tvSeq = (AlleTextView) holder.getView(R.id.tv_seq);
            AlleTextView tvPosName = (AlleTextView) holder.getView(R.id.tv_posname_teaname);
            AlleTextView tvNation = (AlleTextView) holder.getView(R.id.tv_nation_place);
            AlleTextView tvDate = (AlleTextView) holder.getView(R.id.tv_date);
            AlleTextView tvContact = (AlleTextView) holder.getView(R.id.tv_contactme);
            AlleTextView tvMemo = (AlleTextView) holder.getView(R.id.tv_memo);
            AlleTextView tvSubmit = (AlleTextView) holder.getView(R.id.tv_submit);
            AlleTextView tvStatus = (AlleTextView) holder.getView(R.id.tv_status);
            AlleTextView tvEdit = (AlleTextView) holder.getView(R.id.tv_edit);
            AlleTextView tvRevoke = (AlleTextView) holder.getView(R.id.tv_revoke);
            LinearLayout layoutDownload = (LinearLayout) holder.getView(R.id.layout_download);

            JSONObject j = item;
            // Only the string "1" counts as revoked; any other or missing value shows the row as
            // active.
            boolean isRevoked = "1".equals(j.optString("revoked"));

            // The sequence number is the 1-based row position, not a server field.
            tvSeq.setText(String.valueOf(position + 1));
            ViewStyler.with(this).backgroundColor("#FFF6C8").padding(8f, 0f, 0f, 12f).applyTo(tvSeq);
            tvPosName.setText(j.optString("posname") + " / " + j.optString("teaname"));
            tvNation.setText(j.optString("nation") + j.optString("place"));
            tvDate.setText(DateTools.formatDate(j.optString("sdate"), "YYY-MM-dd (E)")
                    + " ~ " + DateTools.formatDate(j.optString("edate"), "YYY-MM-dd (E)"));
            tvContact.setText(j.optString("contactme"));
            // An empty memo shows "無" instead of a blank.
            tvMemo.setText(j.optString("memo").isEmpty() ? "無" : j.optString("memo"));
            tvSubmit.setText(j.optString("submit_teaname") + " "
                    + DateTools.formatDate(j.optString("submit_time"), "YYY-MM-dd HH:mm"));
            tvStatus.setText(isRevoked
                    ? j.optString("revoke_teaname") + " 註銷 "
                    + DateTools.formatDate(j.optString("revoke_time"), "YYY-MM-dd HH:mm")
                    : "無");

            // 套色
            int color = Color.parseColor(isRevoked ? "#AAAAAA" : "#000000");
            for (AlleTextView tv : new AlleTextView[]{
                    tvSeq, tvPosName, tvNation, tvDate, tvContact, tvMemo, tvSubmit, tvStatus})
                tv.setTextColor(color);

            // Edit and revoke are hidden on revoked rows and get listeners only on active ones. A
            // reused holder may keep an old listener, but it sits on a hidden view.
            tvEdit.setVisibility(isRevoked ? View.GONE : View.VISIBLE);
            tvRevoke.setVisibility(isRevoked ? View.GONE : View.VISIBLE);
            if (!isRevoked) {
                tvEdit.setOnClickListener(v -> openEditor(j));
                tvRevoke.setOnClickListener(v -> confirmRevoke(j));
            }

            // 動態下載連結
            layoutDownload.removeAllViews();
            // The container was just emptied because holders are reused; without that, a row would
            // keep links from the record it showed before. eid identifies the record in the
            // download request.
            String eid = j.optString("eid");
            String nation = j.optString("nation");
            // Either of the two escaped nation names selects two attachment fields (reg_shot_file,
            // report_file); every other nation gets the single "file" field.
            if ("\u5927\u9678".equals(nation) || "\u6e2f\u6fb3".equals(nation)) {
                // 大陸、港澳：登錄截圖與通報表
                addDownloadLink(layoutDownload, eid, j, "reg_shot_file", "網站登錄完成畫面截圖");
                addDownloadLink(layoutDownload, eid, j, "report_file", "通報表");
            } else {
                // general attachment
                addDownloadLink(layoutDownload, eid, j, "file", "相關文件");
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    private void addDownloadLink(LinearLayout layout, String eid, JSONObject j,
                                 String fileKey, String label) {
        // A missing or empty path adds no link, so a row shows zero, one or two links.
        String path = j.optString(fileKey);
        if (path == null || path.isEmpty()) return;
        // The file name is the text after the last "/". With no slash, lastIndexOf gives -1, so
        // substring starts at 0 and the whole path is used. The name is later used for the saved
        // file.
        String fileName = path.substring(path.lastIndexOf("/") + 1);
        AlleTextView tv = new AlleTextView(this);
        tv.setText("下載 " + label);
        tv.setTextColor(Color.parseColor("#007BA1"));
        tv.setPadding(8, 8, 16, 8);
        tv.setOnClickListener(v -> downloadGoabroad(eid, fileKey, fileName));
        layout.addView(tv);
    }

    // ─── 對話框 ───────────────────────────────────────────────────────────────

    private void showDeptPicker() {
        // There is nothing to pick until the getSchposition reply fills deptList.
        if (deptList == null || deptList.length() == 0) return;
        JSONArray data = new JSONArray();
        try {
            // A synthetic first entry flagged __all lets the user clear the department filter; the
            // real entries follow in server order.
            data.put(new JSONObject().put("dept_name", "全部處室").put("__all", true));
            for (int i = 0; i < deptList.length(); i++) data.put(deptList.optJSONObject(i));
        } catch (JSONException ignored) {
        }
        StyledDialogBuilder.with(this)
                .setTitle("選擇處室")
                .setJsonChoices(data, "dept_name", (dialog, which, item) -> {
                    // Choosing "all" drops the positions. Otherwise the entry's positions array is
                    // kept, or an empty one when it is missing, for building the teacher list.
                    if (item.optBoolean("__all")) {
                        selectedDeptName = null;
                        selectedPositions = new JSONArray();
                        tvDept.setText("");
                    } else {
                        selectedDeptName = item.optString("dept_name");
                        selectedPositions = item.optJSONArray("positions") != null
                                ? item.optJSONArray("positions") : new JSONArray();
                        tvDept.setText(selectedDeptName);
                    }
                    // Any department choice, even the same one again, clears the chosen person.
                    selectedTeaId = null;
                    tvPerson.setText("");
                }).showChoiceDialog();
    }

    private void showPersonPicker() {
        // People are listed per department, so a department must be chosen first.
        if (selectedDeptName == null) {
            StyledDialogBuilder.with(this).setMessageText("請先選擇處室").setConfirmButton("確定", null).show();
            return;
        }
        JSONArray data = buildTeacherList(selectedPositions);
        StyledDialogBuilder.with(this)
                .setTitle("選擇人員")
                .setJsonChoices(data, "teaname", (dialog, which, item) -> {
                    // Only the person filter is set. Department and positions stay, so
                    // collectTeaIds can fall back to them once selectedTeaId is cleared.
                    selectedTeaId = item.optString("teaid");
                    tvPerson.setText(item.optString("teaname"));
                }).showChoiceDialog();
    }

    private void confirmRevoke(JSONObject item) {
        StyledDialogBuilder.with(this)
                .setTitle("提示")
                .setMessageText("確定要註銷此筆出國報備?")
                .setConfirmButton("確定", v -> revokeGoabroad(item.optString("id")))
                .setCancelButton("取消", null)
                .show();
    }

    // ─── API 載入 ─────────────────────────────────────────────────────────────

    protected void loadPositions() {
        try {
            JSONObject p = new JSONObject();
            // The reply arrives in onResultArray under the name "getSchposition".
            p.put("angular", "1");
            new AccessTokenApi(this)
                    .getSchPosition("getSchposition", apiConfig.getTargetUrlBase(), p, apiConfig.getAccessToken());
        } catch (Exception e) {
            AppLog.error(logTag, "webapi_getSchposition failed", e);
        }
    }

    protected void loadList() {
        try {
            progressDialog.setMessage(getString(R.string.loading));
            // Dismissed again in onResultArray or onResult when the reply comes.
            progressDialog.show();
            JSONObject p = new JSONObject();
            p.put("sdate", startDate);
            p.put("edate", endDate);
            p.put("excluderevoke", chkExcludeRevoke.isChecked() ? "1" : "0");
            // Filled by collectTeaIds: a single id, all teachers of the chosen department, or an
            // empty array.
            p.put("teaids", collectTeaIds());
            new LeaveAgentApi(this)
                    .getGoabroadList(apiConfig.getTargetUrlBase(), p, apiConfig.getAccessToken());
        } catch (Exception e) {
            AppLog.error(logTag, "webapi_getGoabroadList failed", e);
        }
    }

    private JSONArray collectTeaIds() {
        JSONArray teaids = new JSONArray();
        // A chosen person wins over the department and yields exactly one id.
        if (selectedTeaId != null && !selectedTeaId.isEmpty()) {
            teaids.put(selectedTeaId);
            return teaids;
        }
        // With no department the array stays empty; a department whose positions match no teacher
        // also gives an empty array.
        if (selectedDeptName != null) {
            JSONArray teachers = buildTeacherList(selectedPositions);
            for (int i = 0; i < teachers.length(); i++)
                teaids.put(teachers.optJSONObject(i).optString("teaid"));
        }
        return teaids;
    }

    /**
     * Turns department position entries into teacher rows (teaid, teaname, posname) by querying
     * the local contact repository for the school.
     */
    private JSONArray buildTeacherList(JSONArray positions) {
        JSONArray data = new JSONArray();
        if (positions == null || positions.length() == 0) return data;
        HashMap<String, String> posMap = new HashMap<>();
        StringBuilder postids = new StringBuilder();
        for (int i = 0; i < positions.length(); i++) {
            JSONObject item = positions.optJSONObject(i);
            // Accepts both key spellings, pos_id/posid and pos_name/posname, and prefers the
            // underscored one when present.
            String posId = item.has("pos_id") ? item.optString("pos_id") : item.optString("posid");
            String posName = item.has("pos_name") ? item.optString("pos_name") : item.optString("posname");
            // Empty ids and repeats are skipped, so each position is queried once with its first
            // name kept.
            if (!posId.isEmpty() && !posMap.containsKey(posId)) {
                posMap.put(posId, posName);
                postids.append("'").append(posId).append("',");
            }
        }
        if (postids.length() == 0) return data;
        // Drops the trailing comma. For ids "3", "5", "3" the builder holds "'3','5'," and this
        // yields "'3','5'", which is passed with the school number.
        String postidsStr = postids.substring(0, postids.length() - 1);
        List<ContactInfo> teachers =
                ContactRepository.getInstance(this).findByPosIds(postidsStr, userInfo.getSchoolNo());
        for (ContactInfo t : teachers) {
            try {
                // posname is looked up by the teacher's position id. org.json's put with a null
                // value removes the key, so a teacher whose position is not in the map gets no
                // posname.
                data.put(new JSONObject()
                        .put("teaid", String.valueOf(t.getTeaId()))
                        .put("teaname", t.getName())
                        .put("posname", posMap.get(t.getPosId())));
            } catch (JSONException ignored) {
            }
        }
        return data;
    }

    /**
     * On success the list reloads from the "goabroad_revoke" branch of onResultArray.
     */
    protected void revokeGoabroad(String id) {
        try {
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();
            JSONObject p = new JSONObject();
            p.put("id", id);
            new LeaveAgentApi(this)
                    .revokeGoabroad(apiConfig.getTargetUrlBase(), p, apiConfig.getAccessToken());
        } catch (Exception e) {
            AppLog.error(logTag, "webapi_revokeGoabroad failed", e);
        }
    }

    protected void downloadGoabroad(String eid, String fileKey, String fileName) {
        // Allows one download at a time: while any request is in flight the tap is ignored, so
        // downloadFileName still matches the reply that comes back.
        if (progressDialog.isShowing()) return;
        try {
            downloadFileName = fileName;
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();
            JSONObject p = new JSONObject();
            p.put("eid", eid);
            p.put("file_key", fileKey);
            new LeaveAgentApi(this)
                    .downloadGoabroad(apiConfig.getTargetUrlBase(), p, apiConfig.getAccessToken());
        } catch (Exception e) {
            AppLog.error(logTag, "webapi_getGoabroadDownload failed", e);
        }
    }

    // ─── Listener callbacks ───────────────────────────────────────────────────

    @Override
    public void onResultArray(JSONArray json, String apiName, JSONObject extraData) {
        // Dismissed on every reply, including getSchposition, which never showed it.
        if (progressDialog.isShowing()) progressDialog.dismiss();
        AppLog.debug(logTag, "ApiName=" + apiName + " para=" + json + " extra=" + extraData);
        switch (apiName) {
            case "getSchposition":
                deptList = json;
                break;
            case "goabroad_list":
                updateList(json);
                break;
            case "goabroad_download": {
                // A missing uuid becomes an empty string, so the URL then ends with "/binary/".
                String uuid = extraData.has("uuid") ? extraData.optString("uuid") : "";
                String downUrl = apiConfig.getTargetUrlBase()
                        + "/oauth_download/service/binary/" + uuid;
                // The file name comes from the field set in downloadGoabroad.
                downloadFile(downUrl, downloadFileName);
                break;
            }
            case "goabroad_revoke":
                // A missing is_success counts as success and reloads the list; only an explicit
                // false shows the server's message.
                if (extraData.optBoolean("is_success", true)) {
                    loadList();
                } else {
                    StyledDialogBuilder.with(this).setMessageText(extraData.optString("message"))
                            .setConfirmButton("確定", null).show();
                }
                break;
        }
    }

    @Override
    public void onResult(JSONObject json, String apiName) {
        if (progressDialog.isShowing()) progressDialog.dismiss();
        // A failure reply of any api only closes the dialog and logs it; the user sees no message.
        AppLog.warn(logTag, "fail ApiName=" + apiName + " para=" + json);
    }

    @Override
    public void onDownloadResult(JSONObject data, String fileLoc) {
        // Posted to the UI thread so the toast and the file opener run there, whatever thread
        // delivers the callback.
        runOnUiThread(() -> {
            Toast.makeText(NewLeaveAgentGoabroad.this, "下載完成", Toast.LENGTH_LONG).show();
            // From Android Q on, fileLoc is parsed as a Uri string; on older versions
            // FileUtil.toFile turns it into a File.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                FileUtil.openUri(NewLeaveAgentGoabroad.this, Uri.parse(fileLoc));
            } else {
                try {
                    FileUtil.openFile(NewLeaveAgentGoabroad.this, FileUtil.toFile(fileLoc));
                } catch (Exception e) {
                    AppLog.error(logTag, "open downloaded file failed", e);
                }
            }
        });
    }

    private void downloadFile(String downloadUrl, String fileName) {
        // Completion comes back through onDownloadResult.
        DownloadUtil.downloadToStorage(this, downloadUrl, fileName);
    }

    private void openEditor(JSONObject item) {
        Intent intent = new Intent(this, NewLeaveAgentGoabroadEdit.class);
        // A new record opens the editor with no extra. An edit passes the whole row JSON as a
        // string under "data".
        if (item != null) intent.putExtra("data", item.toString());
        startActivityForResult(intent, 3301);
    }

    private void showDatePicker(boolean isStart) {
        // Stored dates are yyyyMMdd strings. The month is decremented because DatePickerDialog
        // counts months from 0.
        String current = isStart ? startDate : endDate;
        int year = Integer.parseInt(current.substring(0, 4));
        int month = Integer.parseInt(current.substring(4, 6)) - 1;
        int day = Integer.parseInt(current.substring(6, 8));
        new DatePickerDialog(this, (view, y, m, d) -> {
            // Only the chosen end of the range is replaced; the list reloads only when the query
            // button is tapped.
            String date = DateTools.formatYmd(y, m, d);
            if (isStart) {
                startDate = date;
                tvStartDate.setText(DateTools.formatDate(date, "YYY-MM-dd"));
            } else {
                endDate = date;
                tvEndDate.setText(DateTools.formatDate(date, "YYY-MM-dd"));
            }
        }, year, month, day).show();
    }

    private void updateList(JSONArray items) {
        // Replaces the adapter's content with the server array as a whole.
        adapter.setData(items);
    }
}
