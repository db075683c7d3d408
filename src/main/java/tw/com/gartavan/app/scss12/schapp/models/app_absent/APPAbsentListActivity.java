/*
 * Shows attendance-swipe summaries as a three-level drill-down list: one row per day over the past
 * week, then one row per year for a chosen date, then one row per class for a chosen date and
 * year. The field statsType holds the current level ("2", "1" or "0"). Together with date and
 * year, it decides the request payload built in loadAbsentList, how each row is titled and what
 * tapping a row does. On start the auth status must be "4", or the screen hands off to the
 * class-detail activity. Otherwise it requests the option config first and loads the list only
 * when late management is enabled. Responses arrive through onResultArray, keyed by API name, and
 * refill the shared items list that the adapter reads. Back presses step one level up, and tapping
 * a count cell opens a filtered student list for that row.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_absent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.ApiClient;
import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.AccountManager;
import app.date.DateTools;
import app.listener.UploadResultListener;
import base.BaseActivity;
import auth.AuthHelper;
import user.UserInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class APPAbsentListActivity extends BaseActivity implements UploadResultListener {

    private AppGlobals session;
    /**
     * Simple class name used as the log tag. For example "a.b.APPAbsentListActivity" gives
     * "APPAbsentListActivity"; with no dot, lastIndexOf returns -1 and the whole name is kept.
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private UserInfo userInfo;
    private RecyclerView recyclerView;
    private AbsentListAdapter adapter;
    private AlleTextView emptyText;
    private LayoutInflater inflater;
    /**
     * Rows of the current level as JSONObjects, shared with the adapter. updateList replaces the
     * whole list, and the adapter reads this field on every call, so it always sees the latest
     * response.
     */
    private ArrayList items  = new ArrayList();
    private NavigationBar navigationBar;
    /**
     * Current drill level. It starts at "2", the past-week view, unless readIntentExtras overrides
     * it.
     */
    private String statsType = "2";
    private final String today = DateTools.currentTimestamp(8);
    /**
     * Starts as a value other than "4" and is overwritten by redirectIfNotSupported before
     * initViews tests it.
     */
    private String schoolMode = "3";
    private String year;
    private String date;
    /**
     * When true, the screen opens at a given date and level, and going back from level "1" closes
     * the activity instead of returning to the week view.
     */
    private boolean fromAbsent;
    /**
     * Taken from the config's leave_mgt. When it is "1", each row also shows the second set of
     * swipe counts. The adapter reads it at bind time, so handleConfig sets it before the first
     * list request.
     */
    String leaveMgt = "0";

    /**
     * Extras are read only when fromAbsent is set; otherwise date stays null and statsType keeps
     * its default.
     */
    private void readIntentExtras() {
        fromAbsent = getIntent().getBooleanExtra("fromAbsent", false);
        if (fromAbsent) {
            date = getIntent().getStringExtra("date");
            statsType = getIntent().getStringExtra("stats_type");
        }
    }

    /**
     * A negative position means the tapped holder is no longer bound to a row (getAdapterPosition
     * gives -1), so the tap is ignored. The row JSON travels as a string, together with the
     * current level and a tag naming which count was tapped.
     */
    private void openFilterActivity(int pos, String order) {
        if (pos < 0) return;
        JSONObject data = (JSONObject) items.get(pos);
        Intent intent = new Intent(this, APPAbsentStudentFilterActivity.class);
        intent.putExtra("data", data.toString());
        intent.putExtra("stats_type", statsType);
        intent.putExtra("type", order);
        startActivity(intent);
    }

    /**
     * Order matters. Extras are read before the redirect check, and the check must set schoolMode
     * before it is tested. The adapter is created before initRecyclerView attaches it. Only in
     * mode "4" is the UI built and the config requested, and the list itself is loaded later from
     * handleConfig.
     */
    private void initViews() {
        userInfo = AccountManager.getInstance(this).getCurrentUser();
        inflater = LayoutInflater.from(this);
        adapter = new AbsentListAdapter(this);
        readIntentExtras();
        redirectIfNotSupported();
        if (schoolMode.equals("4")) {
            setupNavigationBar();
            initRecyclerView();
            doNothing();
            loadOptionConfig();
        }
    }

    private void onNavigationClick(View view) {
        goBack();
    }

    /**
     * Any auth status other than "4" replaces this screen with the class-detail activity, so the
     * rest of initViews is skipped.
     */
    private void redirectIfNotSupported() {
        schoolMode = AuthHelper.getAuthStatus();
        if (!schoolMode.equals("4")) {
            startActivity(new Intent(this, APPAbsentClsDetailActivity.class));
            finish();
        }
    }

    /**
     * With no config object, lateMgt stays "0" and leaveMgt keeps its current value, so the dialog
     * is shown. The dialog cannot be cancelled. Confirming calls goBack, which at level "2"
     * finishes the activity and at lower levels moves up one level instead.
     */
    private void handleConfig(JSONObject json) {
        JSONObject config = json.optJSONObject("config");
        String lateMgt = "0";
        if (config != null) {
            lateMgt = config.optString("late_mgt");
            leaveMgt = config.optString("leave_mgt");
        }
        if ("1".equals(lateMgt)) {
            loadAbsentList();
        } else {
            new AlertDialog
                .Builder(this)
                .setCancelable(false)
                .setMessage("尚未啟用學生到校遲到管理。\n\n請依下列操作啟用\n1. 瀏覽器登入校務行政系統\n2. 開啟【新】學生出缺席模組\n3. 切換管理設定頁面\n4. 選擇啟用學生到校遲到管理")
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goBack();
                    }
                }).show();
        }
    }

    /**
     * The adapter is attached here, but rows appear only after updateList fills items and notifies
     * it.
     */
    private void initRecyclerView() {
        emptyText = findViewById(R.id.nodata);
        recyclerView = findViewById(R.id.listRecycle);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Builds a fresh list from the response array and shows the empty-state text when there are no
     * rows. It then scrolls to the top, so a newly loaded level starts at its first row.
     */
    private void updateList(JSONArray data) throws JSONException {
        items = new ArrayList();
        for (int i = 0; i < data.length(); i++) items.add(data.getJSONObject(i));
        if (items.size() < 1) {
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(0);
    }

    private void doNothing() {
    }

    /**
     * The title depends on the date only when the screen was opened with fromAbsent; otherwise it
     * is a fixed heading. Both the back arrow and the hardware back key route to goBack.
     */
    private void setupNavigationBar() {
        navigationBar = NavigationBar.newInstance();
        String title = fromAbsent ? String.format("%s 年級列表", DateTools.formatByStyle(date, false, "32")) : "到離校管理";
        navigationBar.setTitle(title);
        View.OnClickListener listener = this::onNavigationClick;
        ImageView backButton = NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, -1,listener);
        navigationBar.setLeftView(backButton);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction trx = fragmentManager.beginTransaction();

        // add the bar if no fragment is there yet, otherwise replace it
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            trx.add(R.id.modeltopLayout, navigationBar);
            trx.commitAllowingStateLoss();
        } else {
            trx.replace(R.id.modeltopLayout, navigationBar);
            trx.commitAllowingStateLoss();
        }
    }

    /**
     * Shows the error message returned by an API call.
     *
     * @param result
     * @param api
     */
    @Override
    public void onResult(JSONObject result, String api) {

        try {

            String m = null;
            if (result.has("message"))
                m = result.getString("message");
            else
                m = getString(R.string.unkoown_error);

            String mText = m.substring(m.indexOf(":") + 1);
            new android.app.AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(mText)
                    .setPositiveButton(R.string.confirm, null)
                    .show();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResultArray(JSONArray result, String ApiName, JSONObject json) throws JSONException {

        AppLog.debug(className, "ApiName = " + ApiName + " para = " + result);

        switch (ApiName) {
            // Refills the list for whatever level statsType held when the request was made.
            case "rfidattendgroup" :
                this.updateList(result);
                break;

            // Here the whole response object is passed on, because the config sits under its
            // "config" key.
            case "getoption_config" :
                handleConfig(json);
                break;
        }
    }


    /**
     * The reply is handled in onResultArray under "getoption_config". session must already be set,
     * which onCreate does before initViews.
     */
    protected void loadOptionConfig() {

        try {

            JSONObject json = new JSONObject();
            json.put("config", "1");

            ApiClient api = new ApiClient(this);
            api.requestApi(
                    "getoption_config",
                    session.getTargetUrlBase(),
                    json,
                    session.getAccessToken());


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The payload depends on the level. Level "2" sends a range from seven days before today to
     * today. Level "1" sends the chosen date. Level "0" sends the date and the year. Any other
     * value sends only stats_type. The reply is handled in onResultArray under "rfidattendgroup".
     */
    protected void loadAbsentList() {

        try {

            JSONObject payload = new JSONObject();
            payload.put("stats_type", statsType);
            switch (statsType) {
                case "2":
                    payload.put("date", DateTools.addDays(today, -7));
                    payload.put("edate", today);
                    break;
                case "1":
                    payload.put("date", date);
                    break;
                case "0":
                    payload.put("date", date);
                    payload.put("year", year);
                    break;
            }
            
            ApiClient api = new ApiClient(this);
            api.loadAttendGroup(
                    session.getTargetUrlBase(),
                    payload,
                    session.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Undoes one row tap. Level "0" returns to "1" with the same date, reloads and restores the
     * date title. Level "1" returns to the week view, unless the screen was opened at that level
     * via fromAbsent, in which case it closes. Level "2" closes the activity. The year field is
     * left as it was.
     */
    public void goBack() {

        switch (statsType) {
            case "2":
                finish();
                break;
            case "1":
                if (fromAbsent) {
                    finish();
                } else {
                    statsType = "2";
                    loadAbsentList();
                    navigationBar.setTitle("到離校管理");
                }
                break;
            case "0":
                statsType = "1";
                loadAbsentList();
                String title = String.format("%s 年級列表", DateTools.formatByStyle(date, false, "32"));
                navigationBar.setTitle(title);
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // session is assigned before initViews, because loadOptionConfig and loadAbsentList read
        // its URL base and access token.
        session = AppGlobals.getInstance();
        session.pushActivity(this);

        this.setContentView(R.layout.models_app_absent_list);

        initViews();

    }

    /**
     * Catch back button.
     */

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            this.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reads the outer items, statsType and leaveMgt on every call, so a new level shows correctly
     * once notifyDataSetChanged is called.
     */
    class AbsentListAdapter extends RecyclerView.Adapter {

        private final Context context;
        private final LayoutInflater inflater;

        public AbsentListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int pos) {

            // A key missing from the row shows as 0 in its count. The title format depends on the
            // level: date plus weekday at "2", year name at "1", class and teacher at "0".
            AbsentItemViewHolder holder = (AbsentItemViewHolder) viewHolder;
            JSONObject data = (JSONObject) items.get(pos);
            try {
                int total = data.has("std_num") ? data.getInt("std_num") : 0;
                int sign = data.has("sign1_read") ? data.getInt("sign1_read") : 0;
                int late = data.has("sign1_late") ? data.getInt("sign1_late") : 0;
                int unsign = data.has("sign1_nodata") ? data.getInt("sign1_nodata") : 0;
                int leave = data.has("sign1_leave") ? data.getInt("sign1_leave") : 0;
                int inSchool = data.has("sign1_forget") ? data.getInt("sign1_forget") : 0;
                int absent = data.has("sign1_missing") ? data.getInt("sign1_missing") : 0;

                String title;
                switch (statsType) {
                    case "2":
                        // A missing date becomes an empty string before it is formatted.
                        String date = data.has("date") ? data.getString("date") : "";
                        String dayOfWeek = DateTools.formatDate(date, "(E)");
                        date = DateTools.formatByStyle(date, true, "7");
                        title = date.concat(dayOfWeek);
                        break;
                    case "1":
                        String year = data.has("year_name") ? data.getString("year_name") : "";
                        title = year + "年級";
                        break;
                    case "0":
                        String className = data.has("classname") ? data.getString("classname") : "";
                        String teacher = data.has("teaname") ? data.getString("teaname") : "";
                        title = String.format("%s 導師%s", className, teacher);
                        break;
                    default:
                        title = "";
                }
                holder.titleText.setText(title);
                holder.totalText.setText(String.format("全部 %d", total));
                holder.signText.setText(String.format("已刷卡 %d", sign));
                holder.lateText.setText(String.format("遲到 %d", late));
                holder.unsignText.setText(String.format("未刷卡 %d", unsign));
                holder.leaveText.setText(String.format("請假 %d", leave));
                holder.inSchoolText.setText(String.format("已到校未刷 %d", inSchool));
                holder.absentText.setText(String.format("無刷卡資料 %d", absent));
                // The second set of counts uses optInt, so missing keys show 0. The arrow and the
                // leave block are shown or hidden together.
                if (leaveMgt.equals("1")) {
                    holder.arrowText.setVisibility(View.VISIBLE);
                    holder.leaveLayout.setVisibility(View.VISIBLE);
                    int sign2 = data.optInt("sign2_read");
                    int unsign2 = data.optInt("sign2_nodata");
                    holder.leaveSignText.setText(String.format("已刷卡%d", sign2));
                    holder.leaveUnsignText.setText(String.format("未刷卡%d", unsign2));
                } else {
                    holder.leaveLayout.setVisibility(View.GONE);
                    holder.arrowText.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_app_absent_list_item, parent, false);
            return new AbsentItemViewHolder(view);
        }

        /**
         * Each holder wires its own click listeners once. At click time it looks up its current
         * position, so recycled holders act on the row they now show.
         */
        class AbsentItemViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout layout;
            AlleTextView titleText;
            AlleTextView totalText;
            AlleTextView signText;
            AlleTextView lateText;
            AlleTextView unsignText;
            AlleTextView leaveText;
            AlleTextView inSchoolText;
            AlleTextView absentText;
            LinearLayout leaveLayout;
            AlleTextView arrowText;
            AlleTextView leaveTitleText;
            AlleTextView leaveSignText;
            AlleTextView leaveUnsignText;
            AbsentItemViewHolder(View view) {
                super(view);

                layout = view.findViewById(R.id.layout);
                titleText = view.findViewById(R.id.titleText);
                totalText = view.findViewById(R.id.totText);
                signText = view.findViewById(R.id.signText);
                lateText = view.findViewById(R.id.lateText);
                unsignText = view.findViewById(R.id.unsignText);
                leaveText = view.findViewById(R.id.leaveText);
                inSchoolText = view.findViewById(R.id.inschText);
                absentText = view.findViewById(R.id.absText);
                leaveLayout = view.findViewById(R.id.leaveLayout);
                arrowText = view.findViewById(R.id.arrText);
                leaveTitleText = view.findViewById(R.id.leaveTitleText);
                leaveSignText = view.findViewById(R.id.leaveSignText);
                leaveUnsignText = view.findViewById(R.id.leaveUnsignText);

                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is -1 when the holder is not bound to a row, and such
                        // clicks do nothing.
                        if (getAdapterPosition() >= 0) {
                            JSONObject data = (JSONObject) items.get(getAdapterPosition());
                            try {
                                switch (statsType) {
                                    // From the week view, the tapped row's date becomes the date
                                    // for the next level, then the list reloads and the title
                                    // changes.
                                    case "2":
                                        statsType = "1";
                                        date = data.has("date") ? data.getString("date") : "";
                                        loadAbsentList();
                                        String title = String.format("%s 年級列表", DateTools.formatByStyle(date, false, "32"));
                                        navigationBar.setTitle(title);
                                        break;
                                    // The date chosen at the previous level is kept and the row's
                                    // year is added, so the request at level "0" carries both.
                                    case "1":
                                        statsType = "0";
                                        year = data.has("year") ? data.getString("year") : "";
                                        loadAbsentList();
                                        title = String.format("%s 年班列表", DateTools.formatByStyle(date, false, "32"));
                                        navigationBar.setTitle(title);
                                        break;
                                    // At the class level a tap leaves the list and opens the
                                    // detail screen with the row JSON.
                                    case "0":
                                        Intent intent = new Intent(APPAbsentListActivity.this, APPAbsentClsDetailActivity.class);
                                        intent.putExtra("data", data.toString());
                                        startActivity(intent);
                                        break;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

                // Each count cell opens the filter screen with its own tag: missing, forget,
                // leave, reader, late or all.
                absentText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        APPAbsentListActivity.this.openFilterActivity(getAdapterPosition(), "missing");
                    }
                });

                inSchoolText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        APPAbsentListActivity.this.openFilterActivity(getAdapterPosition(), "forget");
                    }
                });

                leaveText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        APPAbsentListActivity.this.openFilterActivity(getAdapterPosition(), "leave");
                    }
                });

                signText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        APPAbsentListActivity.this.openFilterActivity(getAdapterPosition(), "reader");
                    }
                });

                lateText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        APPAbsentListActivity.this.openFilterActivity(getAdapterPosition(), "late");
                    }
                });

                // The total count uses the "all" tag.
                totalText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        APPAbsentListActivity.this.openFilterActivity(getAdapterPosition(), "all");
                    }
                });
            }
        }
    }
}
