/*
 * Shows meal-voucher statistics for one pack, named by the pack_uuid intent extra, as a drill-down
 * list. A month spinner leads to a date list. For the bureau_manage role it then leads to district
 * and school lists, and for school roles to a student list. Every server call goes through
 * ApiRequest3 with this activity as callback, and onSuccess2 routes each response by API name into
 * option parsing, list display or the summary header. Spinner selections and row taps write
 * selectedMonth, selectedDay and selectedPlace, which later requests read. The text in
 * listTitleText marks the current level for row binding, row taps and the back key.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_lovemeal;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiRequest3;
import app.core.AppGlobals;
import app.core.AppLog;
import app.date.DateTools;
import app.listener.ApiCallback;
import app.ui.ViewStyler;

import base.BaseActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.feature.FeatureFlags;

import app.codec.ParamCodec;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class LovemealStatList extends BaseActivity implements ApiCallback {
    private final String logTag = "LovemealStatList";

    /**
     * Read once when the activity object is built. onResume, row taps and the day spinner all
     * compare against this captured value.
     */
    private String role = LovemealUtils.getRole();
    private StatAdapter statAdapter;
    private StdStatAdapter stdStatAdapter;
    private RecyclerView statRecyclerView;
    private RecyclerView statStdRecyclerView;
    private TextView listTitleText;
    private TextView listReceivedText;
    private TextView listUnreceivedText;
    private TextView nextText;
    private LinearLayout statLayout;
    private LinearLayout statStdLayout;
    private TextView noDataText;
    private LinearLayout tutorialBtn;
    private LinearLayout simpleCountLayout;
    private ConstraintLayout countLayout;

    private TextView titleText;
    private TextView subTitleText;
    private TextView peopleCountText;
    private TextView mealCountText;
    private TextView moneyText;
    private TextView endTimeText;
    private TextView careText;
    private TextView simpleCountText;
    private LinearLayout careBtn;
    private ConstraintLayout ssoLayout;
    private LinearLayout goSsoLayout1;
    private LinearLayout goSsoLayout2;
    private Spinner timeSpinner;
    private Spinner placeSpinner;
    private LinearLayout timeLayout;
    private LinearLayout placeLayout;

    private ProgressDialog progressDialog;
    private AppGlobals session;
    /**
     * Empty until the month spinner picks a key. While it is empty, parseOptions falls back to the
     * current month to choose the first selection.
     */
    private String selectedMonth = "";
    private String selectedDay = "";
    private String selectedPlace = "";
    /**
     * Request keys parallel to the spinner's display texts: position N in the spinner maps to
     * element N here. The same holds for dayKeys and placeKeys.
     */
    private ArrayList monthKeys = new ArrayList();
    private ArrayList dayKeys = new ArrayList();
    private ArrayList placeKeys = new ArrayList();
    /**
     * Last raw option responses, cached by onSuccess2 so goBack can rebuild a spinner from them
     * without fetching the options again.
     */
    private JSONArray monthList = new JSONArray();
    private JSONArray dayList = new JSONArray();
    private JSONArray placeList = new JSONArray();
    /**
     * The lists the two adapters actually read. showRows repoints these at one of the per-level
     * lists below before notifying.
     */
    private ArrayList statRows = new ArrayList();
    private ArrayList stdRows = new ArrayList();
    /**
     * Per-level backing lists filled by handleStatList. Each is cleared and refilled when its
     * level's response arrives.
     */
    private ArrayList dateList = new ArrayList();
    private ArrayList areaList = new ArrayList();
    private ArrayList schoolList = new ArrayList();
    private ArrayList stdList = new ArrayList();
    private boolean isSimpleMode = LovemealUtils.isNormal();
    /**
     * Filled in init before any request runs. It goes into the month, stat list and summary paths
     * and into the care and student detail intents.
     */
    private String packUuid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lovemeal_stat_list);
        // Summary statistics are not loaded here. onResume follows onCreate, so the first display
        // still gets them, and later resumes refresh them.
        init();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The repeat-count check keeps a held key from walking up several levels at once.
        // Returning true consumes the event, so the default back handling never closes the screen
        // directly.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void onNavigationBack(View v) {
        goBack();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The summary header is fetched only for roles other than par, std and crd, and it is
        // re-fetched on every resume, such as after returning from a detail screen.
        if (!"par".equals(role) && !"std".equals(role) && !"crd".equals(role)) {
            loadStatistics();
        }
    }

    /**
     * 群組化相同 Layout 的背景樣式設定
     */
    private void styleBackgrounds() {
        // The views must already be bound, which is why init calls this after bindViews.
        ViewStyler.with(this).backgroundColor("#ffffff").cornerRadius(5).stroke(1, "#ee3d83").pressedStroke(1, "#ee3d83").padding(4, 4, 16, 16).applyTo(careBtn);
        ViewStyler.with(this).backgroundColor("#e29140").cornerRadius(5).padding(4, 4, 16, 16).applyTo(tutorialBtn);
        ViewStyler.with(this).backgroundColor("#eceef0").cornerRadius(5).applyTo(new View[]{timeLayout, placeLayout});
    }

    private void init() {
        session = AppGlobals.getInstance();
        // Order matters: packUuid must be set before loadMonths builds its path, and views must be
        // bound before styling, click listeners or the visibility switches below touch them.
        loadPackUuid();
        setupNavigationBar();
        bindViews();
        styleBackgrounds();
        setupClickListeners();

        // Normal mode shows a single meal count, the SSO entry points and no next-level hint. Any
        // other mode shows the full count block and hides SSO.
        if (LovemealUtils.isNormal()) {
            simpleCountLayout.setVisibility(View.VISIBLE);
            countLayout.setVisibility(View.GONE);
            endTimeText.setVisibility(View.GONE);
            nextText.setVisibility(View.INVISIBLE);
            // 判斷要不要關心
            if (LovemealUtils.isSpecial() || FeatureFlags.isEnabled(10)) {
                careBtn.setVisibility(View.VISIBLE);
            } else {
                careBtn.setVisibility(View.GONE);
            }
            // 判斷要不要顯示 sso 登入
            ssoLayout.setVisibility(View.VISIBLE);
            goSsoLayout1.setVisibility(View.VISIBLE);
            if (LovemealUtils.isSpecial() || FeatureFlags.isEnabled(10)) {
                goSsoLayout2.setVisibility(View.VISIBLE);
            } else {
                goSsoLayout2.setVisibility(View.GONE);
            }

        } else {
            nextText.setVisibility(View.VISIBLE);
            simpleCountLayout.setVisibility(View.GONE);
            countLayout.setVisibility(View.VISIBLE);
            ssoLayout.setVisibility(View.GONE);
        }
        // Starts the whole chain: the month options response fills the spinner, and the spinner's
        // selection then loads the date list.
        loadMonths();
    }

    private void loadPackUuid() {
        Intent intent = getIntent();
        // getStringExtra returns null when the extra is absent.
        packUuid = intent.getStringExtra("pack_uuid");
    }

    private void bindViews() {
        ssoLayout = (ConstraintLayout) findViewById(R.id.ssoLayout);
        goSsoLayout1 = (LinearLayout) findViewById(R.id.goSSOLayout1);
        goSsoLayout2 = (LinearLayout) findViewById(R.id.goSSOLayout2);
        titleText = (TextView) findViewById(R.id.titleText);
        peopleCountText = (TextView) findViewById(R.id.peopleCountText);
        mealCountText = (TextView) findViewById(R.id.mealCountText);
        moneyText = (TextView) findViewById(R.id.moneyText);
        subTitleText = (TextView) findViewById(R.id.subTitleText);
        endTimeText = (TextView) findViewById(R.id.endTimeText);
        careText = (TextView) findViewById(R.id.careText);
        careBtn = (LinearLayout) findViewById(R.id.careBtn);
        tutorialBtn = (LinearLayout) findViewById(R.id.tutorialBtn);
        countLayout = (ConstraintLayout) findViewById(R.id.countLayout);
        simpleCountLayout = (LinearLayout) findViewById(R.id.simpleCountLayout);
        simpleCountText = (TextView) findViewById(R.id.simpleCountText);
        timeLayout = (LinearLayout) findViewById(R.id.timeLayout);
        placeLayout = (LinearLayout) findViewById(R.id.placeLayout);
        timeSpinner = (Spinner) findViewById(R.id.timeSpinner);
        placeSpinner = (Spinner) findViewById(R.id.placeSpinner);
        statLayout = (LinearLayout) findViewById(R.id.statLayout);
        statRecyclerView = (RecyclerView) findViewById(R.id.statRecyclerView);
        listTitleText = (TextView) findViewById(R.id.listTitleText);
        listReceivedText = (TextView) findViewById(R.id.listReceivedText);
        listUnreceivedText = (TextView) findViewById(R.id.listUnreceivedText);
        nextText = (TextView) findViewById(R.id.listNextText);
        statStdLayout = (LinearLayout) findViewById(R.id.statStdLayout);
        statStdRecyclerView = (RecyclerView) findViewById(R.id.statStdRecyclerView);
        noDataText = (TextView) findViewById(R.id.noDataText);
    }

    private void setupClickListeners() {
        careBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The care list gets the same pack so it works on the same data set.
                Intent intent = new Intent(LovemealStatList.this, LovemealCareList.class);
                intent.putExtra("pack_uuid", packUuid);
                startActivity(intent);
            }
        });
        tutorialBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The flag picks the video tutorial screen over the other tutorial screen.
                if (FeatureFlags.isEnabled(3)) {
                    intent.setClass(LovemealStatList.this, LovemealVideoTutorial.class);
                } else {
                    intent.setClass(LovemealStatList.this, LovemealTutorial.class);
                }
                startActivity(intent);
            }
        });
        goSsoLayout1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login address is not fixed. It is fetched first, and onSuccess2 opens it
                // when the getSSOLoginURL response arrives.
                loadSsoUrl();
            }
        });
        goSsoLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the first SSO entry, this opens a fixed address in whatever app handles
                // ACTION_VIEW for it.
                Intent intent = new Intent("android.intent.action.VIEW");
                Uri uri = Uri.parse("https://mepwebt.easycard.com.tw/login");
                intent.setData(uri);
                startActivity(intent);
            }
        });
    }

    private void loadMonths() {
        // Asks for the months that have data for this pack. The reply arrives in onSuccess2 as
        // getOptionMealMonth.
        String sub_path = "web-lovemeal/res/oauth_data/date_list/pack_uuid/" + packUuid;
        new ApiRequest3(this).request("getOptionMealMonth", session.getTargetUrlBase(),
                sub_path, new JSONObject(), session.getAccessToken(), 0);
    }


    /**
     * Reached only from the getMealStatList response, so requestStatList has already created
     * progressDialog. The method argument is the returnCode that onSuccess2 passes, matched
     * against the tags requestStatList sends ("date", "place", "school", "std"). Only a matched
     * tag reaches showRows, which dismisses the dialog when the request succeeds.
     */
    private void handleStatList(JSONArray aryData, String method) {
        // Starting at 0 copies every element of the response.
        int startProgress = 0;

        // There is no default branch, so an unknown tag leaves every list and the title unchanged.
        switch (method) {
            case "date":
                // The title is set before showRows because StatAdapter reads this text on each
                // bind to decide which field to show.
                listTitleText.setText("日期");
                dateList.clear();
                for (int i = startProgress; i < aryData.length(); i++) {
                    dateList.add(aryData.optJSONObject(i));
                }
                // 顯示 ListView 選項
                showRows(dateList, "stat");
                break;
            case "place":
                listTitleText.setText("行政區");
                areaList.clear();
                for (int i = startProgress; i < aryData.length(); i++) {
                    areaList.add(aryData.optJSONObject(i));
                }
                // 顯示 ListView 選項
                showRows(areaList, "stat");
                break;
            case "school":
                listTitleText.setText("校名");
                // School is the last level, so the hint that rows lead further is hidden.
                nextText.setVisibility(View.INVISIBLE);
                schoolList.clear();
                for (int i = startProgress; i < aryData.length(); i++) {
                    schoolList.add(aryData.optJSONObject(i));
                }
                // 顯示 ListView 選項
                showRows(schoolList, "stat");
                break;

            case "std":
                // The panel switch is repeated here because showRows only does it when it first
                // creates the student adapter.
                statLayout.setVisibility(View.GONE);
                statRecyclerView.setVisibility(View.GONE);
                statStdLayout.setVisibility(View.VISIBLE);
                statStdRecyclerView.setVisibility(View.VISIBLE);
                stdList.clear();
                for (int i = startProgress; i < aryData.length(); i++) {
                    stdList.add(aryData.optJSONObject(i));
                }
                // 顯示 ListView 選項
                showRows(stdList, "statStd");
                break;
        }
    }


    /**
     * 動態顯示內容
     **/
    private void showRows(ArrayList rows, String method) {
        // 隱藏中
        progressDialog.dismiss();
        // The tag statStd selects the student panel. Any other tag renders into the shared
        // statistics list.
        String isStd = "statStd";
        if (isStd.equals(method)) {
            // The adapter reads the stdRows field rather than a copy, so the field must point at
            // the new list before the adapter is created or notified.
            stdRows = rows;
            checkNullData(statStdRecyclerView, stdRows);
            // The first call builds the adapter, its layout manager and the panel visibility.
            // Later calls only report a full data change.
            if (stdStatAdapter == null) {
                statLayout.setVisibility(View.GONE);
                statRecyclerView.setVisibility(View.GONE);
                statStdLayout.setVisibility(View.VISIBLE);
                stdStatAdapter = new StdStatAdapter(this);
                statStdRecyclerView.setLayoutManager(new LinearLayoutManager(this));
                statStdRecyclerView.setAdapter(stdStatAdapter);
            } else {
                stdStatAdapter.notifyDataSetChanged();
            }

        } else {
            statRows = rows;
            checkNullData(statRecyclerView, statRows);
            // The statistics adapter is shared by the date, district and school levels. After it
            // exists, a level change is just a repoint plus notify.
            if (statAdapter == null) {
                statLayout.setVisibility(View.VISIBLE);
                statStdLayout.setVisibility(View.GONE);
                statStdRecyclerView.setVisibility(View.GONE);
                statAdapter = new StatAdapter(this);
                statRecyclerView.setLayoutManager(new LinearLayoutManager(this));
                statRecyclerView.setAdapter(statAdapter);
            } else {
                statAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * 檢查列表筆數，無資料時顯示提示
     */
    private void checkNullData(final View recyclerView, final ArrayList rows) {
        // An empty list hides the recycler and shows the no-data text. A non-empty list reverses
        // that, so a level that regains rows shows them again.
        if (rows.size() <= 0) { // 加入筆數資料為空的處理
            recyclerView.setVisibility(View.GONE);
            noDataText.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            noDataText.setVisibility(View.GONE);
        }
    }

    /**
     * Renders statRows for the date, district and school levels. The level is decided by
     * listTitleText rather than by the row data.
     */
    private class StatAdapter extends RecyclerView.Adapter {
        private LayoutInflater inflater;

        public StatAdapter(Context context) {
            inflater = LayoutInflater.from(context);

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = inflater.inflate(R.layout.activity_lovemeal_stat_items, viewGroup, false);
            return new StatViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            // Rows are JSONObjects placed here by handleStatList through showRows.
            JSONObject item = (JSONObject) statRows.get(i);
            StatViewHolder holder = (StatViewHolder) viewHolder;
            final String dateDisplay = item.optString("date_display");
            final String fdMonth = item.optString("fd_month");
            final String fdDay = item.optString("fd_day");
            final String fdWeek = item.optString("fd_week");
            final String areaName = item.optString("area_name");
            final String schname = item.optString("schname");
            final String shopFd0 = item.optString("shop_fd_0");
            final String shopFd1 = item.optString("shop_fd_1");
            // Holders are recycled between levels, so the arrow is reset to visible on every bind.
            // Only the school level hides it again.
            holder.nextIcon.setVisibility(View.VISIBLE);
            // The list header's unreceived column is toggled together with each row's cell, so
            // they always match the current mode.
            if (LovemealUtils.isNormal()) {
                holder.unreceivedText.setVisibility(View.INVISIBLE);
                listUnreceivedText.setVisibility(View.INVISIBLE);
            } else {
                holder.unreceivedText.setVisibility(View.VISIBLE);
                listUnreceivedText.setVisibility(View.VISIBLE);
            }

            // Each level shows its own name field and the same pair of counts: shop_fd_0 in the
            // unreceived cell and shop_fd_1 in the received cell, each formatted with a people
            // suffix.
            if ("日期".equals(listTitleText.getText().toString())) {
                holder.contentTitleText.setText(dateDisplay);
                holder.unreceivedText.setText(formatNumber(shopFd0) + "人");
                holder.receivedText.setText(formatNumber(shopFd1) + "人");
            } else if ("行政區".equals(listTitleText.getText().toString())) {
                holder.contentTitleText.setText(areaName);
                holder.unreceivedText.setText(formatNumber(shopFd0) + "人");
                holder.receivedText.setText(formatNumber(shopFd1) + "人");
            } else if ("校名".equals(listTitleText.getText().toString())) {
                holder.nextIcon.setVisibility(View.INVISIBLE);
                holder.contentTitleText.setText(schname);
                holder.unreceivedText.setText(formatNumber(shopFd0) + "人");
                holder.receivedText.setText(formatNumber(shopFd1) + "人");
            }
            // The click handler captures the final copies read above, so it uses the values of the
            // row as last bound.
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // bureau_manage can drill from a date to the day options or from a
                        // district to the area options. sch_manage and sch_edit can only drill
                        // from a date. Any other role, and any school-level row, does nothing on
                        // tap.
                        switch (role) {
                            case "bureau_manage":
                                if ("日期".equals(listTitleText.getText().toString())) {
                                    // selectedDay is set before loading, so parseOptions for days
                                    // can select this day in the spinner. That selection in turn
                                    // requests the next level.
                                    selectedDay = fdDay;
                                    loadDays(selectedMonth);

                                } else if ("行政區".equals(listTitleText.getText().toString())) {
                                    // This holds the district's display name. parseOptions for
                                    // places matches it against the v value, and the place
                                    // spinner's selection later replaces it with the key.
                                    selectedPlace = areaName;
                                    loadAreas();
                                }
                                break;
                            case "sch_manage":
                                if ("日期".equals(listTitleText.getText().toString())) {
                                    selectedDay = fdDay;
                                    loadDays(selectedMonth);
                                }
                                break;
                            case "sch_edit":
                                if ("日期".equals(listTitleText.getText().toString())) {
                                    selectedDay = fdDay;
                                    loadDays(selectedMonth);
                                }
                                break;
                            default:
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return statRows.size();
        }

        class StatViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            TextView contentTitleText;
            TextView receivedText;
            TextView unreceivedText;
            ImageView nextIcon;

            public StatViewHolder(View itemView) {
                super(itemView);
                layout = (LinearLayout) itemView.findViewById(R.id.layout);
                contentTitleText = (TextView) itemView.findViewById(R.id.contentTitleText);
                receivedText = (TextView) itemView.findViewById(R.id.receivedText);
                unreceivedText = (TextView) itemView.findViewById(R.id.unreceivedText);
                nextIcon = (ImageView) itemView.findViewById(R.id.nextIcon);
            }
        }
    }

    /**
     * Renders stdRows, one student per row. Tapping a row opens that student's detail for the
     * selected month.
     */
    private class StdStatAdapter extends RecyclerView.Adapter {

        private LayoutInflater inflater;

        public StdStatAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = inflater.inflate(R.layout.activity_lovemeal_stat_std_items, viewGroup, false);
            return new StdViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            JSONObject item = (JSONObject) stdRows.get(i);
            StdViewHolder holder = (StdViewHolder) viewHolder;
            final String stdpakUuid = item.optString("fd_stdpak_uuid");
            final String stdClass = item.optString("std_class");
            final String stdName = item.optString("stdname");
            final String shopFdDisplay = item.optString("shop_fd_display");
            final String shopFd1 = item.optString("shop_fd_1");
            final String shopFd0 = item.optString("shop_fd_0");
            // Serial numbers count from 1 by list position.
            holder.serialNumText.setText(String.valueOf(i + 1));
            holder.classNumText.setText(stdClass);
            holder.stdNameText.setText(stdName);
            // A status containing the received label keeps only its first three characters, the
            // label's length, and shows the meal count in green. Any other status is shown whole
            // in orange with an empty count.
            if (shopFdDisplay.contains("已領餐")) {
                holder.statText.setText(shopFdDisplay.substring(0, 3));
                holder.statText.setTextColor(Color.parseColor("#3e9d21"));
                holder.stdMealCountText.setText(formatNumber(shopFd1) + "份");
            } else {
                holder.statText.setText(shopFdDisplay);
                holder.statText.setTextColor(Color.parseColor("#ef7922"));
                holder.stdMealCountText.setText("");
            }
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The detail screen gets the pack, the student-pack key from this row and the
                    // currently selected month.
                    Intent intent = new Intent(LovemealStatList.this, LovemealStdDetail.class);
                    intent.putExtra("pack_uuid", packUuid);
                    intent.putExtra("fd_stdpak_uuid", stdpakUuid);
                    intent.putExtra("fd_year_month", selectedMonth);
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return stdRows.size();
        }

        class StdViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            TextView serialNumText;
            TextView classNumText;
            TextView stdNameText;
            TextView statText;
            TextView stdMealCountText;

            public StdViewHolder(View itemView) {
                super(itemView);
                layout = (LinearLayout) itemView.findViewById(R.id.layout);
                serialNumText = (TextView) itemView.findViewById(R.id.serialNumText);
                classNumText = (TextView) itemView.findViewById(R.id.classNumText);
                stdNameText = (TextView) itemView.findViewById(R.id.stdNameText);
                statText = (TextView) itemView.findViewById(R.id.statText);
                stdMealCountText = (TextView) itemView.findViewById(R.id.stdMealCountText);
            }
        }
    }

    /**
     * Builds a spinner from display texts and wires its selection listener for one level. The
     * index is the position to select, as chosen by parseOptions.
     */
    private void setupSpinner(ArrayList aryData, final String method, int index) {

        // Positions in this adapter line up with monthKeys, dayKeys or placeKeys, which is how
        // listeners turn a position into a request key.
        ArrayAdapter arrAapter = new ArrayAdapter<>(this, R.layout.spinner_item3, aryData);


        arrAapter.setDropDownViewResource(R.layout.spinner_item3);
        // Drop-down widths are fractions of the container widths. For example, a 400-pixel
        // container gives 340 for the time spinner and 360 for the place spinner.
        timeSpinner.setDropDownWidth((int) Math.round(timeLayout.getWidth() * 0.85));
        placeSpinner.setDropDownWidth((int) Math.round(placeLayout.getWidth() * 0.90));

        // Month and day share the time spinner. The place level fills the place spinner and also
        // rewires the time spinner.
        switch (method) {
            case "month":
            case "day":
                timeSpinner.setAdapter(arrAapter);
                // The listener captures method, so the same time spinner requests different data
                // depending on which level configured it last.
                timeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        try {
                            switch (method) {
                                case "month":
                                    // A month selection posts type 1 with the month and reloads
                                    // the date list under the date tag.
                                    selectedMonth = (String) monthKeys.get(position);
                                    JSONObject postData = new JSONObject();
                                    postData.put("type", "1");
                                    postData.put("isApp", "1");
                                    postData.put("fd_year_month", selectedMonth);
                                    requestStatList(postData, "date"); // 載入日期
                                    break;
                                case "day":

                                    // Day selection depends on role: bureau_manage asks for type
                                    // 2, the district list, and the school roles ask for type 4,
                                    // the student list. Other roles send nothing.
                                    switch (role) {
                                        case "bureau_manage":
                                            selectedDay = (String) dayKeys.get(position);
                                            JSONObject postData1 = new JSONObject();
                                            postData1.put("type", "2");
                                            postData1.put("isApp", "1");
                                            postData1.put("fd_year_month", selectedMonth);
                                            postData1.put("fd_day", selectedDay);
                                            requestStatList(postData1, "place"); // 載入行政區
                                            break;
                                        case "sch_manage":
                                        case "sch_edit":
                                            selectedDay = (String) dayKeys.get(position);
                                            JSONObject postData2 = new JSONObject();
                                            postData2.put("type", "4");
                                            postData2.put("isApp", "1");
                                            postData2.put("fd_year_month", selectedMonth);
                                            postData2.put("fd_day", selectedDay);
                                            requestStatList(postData2, "std"); // 載入學生
                                            break;
                                    }
                                    break;
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                // Logs the index about to be selected.
                AppLog.debug("HIHI", index + "");
                // The listener is attached before the selection is set, so the selection reaches
                // it and loads the matching list.
                timeSpinner.setSelection(index);
                break;
            case "place":
                placeSpinner.setAdapter(arrAapter);
                placeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        try {
                            // From here on selectedPlace holds the district key rather than the
                            // display name that was tapped.
                            selectedPlace = (String) placeKeys.get(position); // 載入地點
                            JSONObject postData = new JSONObject();
                            postData.put("type", "3");
                            postData.put("isApp", "1");
                            postData.put("fd_year_month", selectedMonth);
                            postData.put("fd_day", selectedDay);
                            postData.put("addr_city_area", selectedPlace);
                            requestStatList(postData, "school"); // 載入校名
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                placeSpinner.setSelection(index);
                // At the place level the time spinner changes only the day. It keeps the chosen
                // district and reloads the school list with type 3.
                timeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        try {
                            selectedDay = (String) dayKeys.get(position);
                            JSONObject postData = new JSONObject();
                            postData.put("type", "3");
                            postData.put("isApp", "1");
                            postData.put("fd_year_month", selectedMonth);
                            postData.put("fd_day", selectedDay);
                            postData.put("addr_city_area", selectedPlace);
                            requestStatList(postData, "school"); // 載入校名
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                break;
        }

    }

    /**
     * Turns a k/v option array into a key list and a display list, picks which position to select,
     * then hands both to setupSpinner.
     */
    private void parseOptions(JSONArray arry, String method) {
        int startSelected = 0;
        int startProgress = 0;
        // Despite its name, this collects the display texts for all three option kinds.
        ArrayList dayData = new ArrayList();
        switch (method) {
            case "month":
                monthKeys.clear();
                final String currentMonth = DateTools.currentTimestamp(6);
                try {
                    for (int i = startProgress; i < arry.length(); i++) {
                        JSONObject data = arry.getJSONObject(i);
                        String k = data.getString("k");
                        String v = data.getString("v");

                        monthKeys.add(k);
                        dayData.add(v);
                        // The current month matches only while nothing has been chosen yet. Any
                        // later matching entry overwrites startSelected, so the last match in the
                        // array wins.
                        if ((currentMonth.equals(k) && "".equals(selectedMonth)) || selectedMonth.equals(k)) {
                            startSelected = i;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "day":
                dayKeys.clear();
                try {
                    for (int i = startProgress; i < arry.length(); i++) {
                        JSONObject data = arry.getJSONObject(i);
                        String k = data.getString("k");
                        // Single-digit day keys are zero-padded, so "7" becomes "07". This keeps
                        // them in the same form as selectedDay when comparing and when sending
                        // fd_day.
                        if (k.length() == 1) {
                            k = "0" + k;
                        }
                        String v = data.getString("v");

                        dayKeys.add(k);
                        // Each day's display text is the formatted selected month followed by the
                        // v text.
                        dayData.add(DateTools.formatByStyle(selectedMonth, true, "21") + v);
                        if (selectedDay.equals(k)) {
                            startSelected = i;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "place":
                // The place spinner appears only at the district level. goBack hides it again when
                // leaving the school level.
                placeLayout.setVisibility(View.VISIBLE);
                placeKeys.clear();
                try {
                    for (int i = startProgress; i < arry.length(); i++) {
                        JSONObject data = arry.getJSONObject(i);
                        String k = data.getString("k");
                        String v = data.getString("v");

                        placeKeys.add(k);
                        dayData.add(v);
                        // Matched against v because selectedPlace still holds the display name
                        // from the tapped district row.
                        if (selectedPlace.equals(v)) {
                            startSelected = i;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

        }
        // Always called, even for an empty array or after an exception. In those cases the spinner
        // gets whatever was collected and the index stays 0.
        setupSpinner(dayData, method, startSelected);
    }

    /**
     * 返回上一層，最上層時關閉頁面
     */
    private void goBack() {
        // Walks up one level at a time: from students to dates, from districts to dates, from
        // schools to districts, and finishes only from the top.
        if (statStdLayout.getVisibility() == View.VISIBLE) {
            statLayout.setVisibility(View.VISIBLE);
            statRecyclerView.setVisibility(View.VISIBLE);
            statStdLayout.setVisibility(View.GONE);
            statStdRecyclerView.setVisibility(View.GONE);
            // Re-parsing the cached months re-selects the current month, and that selection
            // reloads the date list into the statistics panel.
            parseOptions(monthList, "month");
            return;
        }

        // The title is changed first, so rows bound before the date list arrives already follow
        // the date-level rules.
        if ("行政區".equals(listTitleText.getText().toString())) {
            listTitleText.setText("日期");
            parseOptions(monthList, "month");
            return;
        }

        // Back from schools restores the district title and hint. It re-parses the cached days,
        // which restores the day listener and, for bureau_manage, reloads the district list.
        if ("校名".equals(listTitleText.getText().toString())) {
            listTitleText.setText("行政區");
            nextText.setVisibility(View.VISIBLE);
            placeLayout.setVisibility(View.INVISIBLE);
            parseOptions(dayList, "day");
            return;
        }

        // The date level is the top, so the screen closes. Every state not matched above also ends
        // in finish.
        if ("日期".equals(listTitleText.getText().toString()) && statLayout.getVisibility() == View.VISIBLE) {
            finish();
            return;
        }
        finish();


    }

    /**
     * 用途 : 顯示統計資訊
     */
    private void showSummary(JSONArray postData) {
        try {
            // Only the first element is used. An empty array throws here, and the catch leaves
            // every header text as it was.
            JSONObject item = postData.getJSONObject(0);

            // Missing fields fall back to a dash placeholder for text and to 0 for counts, so
            // formatNumber always receives digits in that case.
            final String packName = item.optString("pack_name", "–·–");
            final String fdRowCount = item.optString("fd_row_count", "0");
            final String fdStdPakCount = item.optString("fd_stdpak_count", "0");
            final String amountCount = item.optString("amount_count", "0");
            final String bgnDate = item.optString("bgndate_display", "–·–");
            final String endDate = item.optString("enddate_display", "–·–");
            final String careCount = item.optString("care_count", "0");
            titleText.setText(packName);
            // Shows the statistics period as the begin and end display dates joined by a tilde.
            subTitleText.setText(String.format("統計期間 %s ~ %s", bgnDate, endDate));
            careText.setText(String.format("待關心 %s 人", careCount));
            // fd_row_count feeds both the simple-mode count and the full meal count, so both modes
            // show the same meal total.
            simpleCountText.setText(formatNumber(fdRowCount) + "份");
            peopleCountText.setText(formatNumber(fdStdPakCount) + "人");
            mealCountText.setText(formatNumber(fdRowCount) + "份");
            moneyText.setText("$" + formatNumber(amountCount));
            endTimeText.setText("");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private String formatNumber(String strNumber) {
        if (!"".equals(strNumber)) {
            // The pattern groups digits in threes, so "1234567" becomes "1,234,567".
            DecimalFormat decFormat = new DecimalFormat(",###");
            // Non-empty input must be plain integer text within int range, otherwise parseInt
            // throws NumberFormatException. Empty input is returned unchanged.
            int iNumber = Integer.parseInt(strNumber);
            return decFormat.format(iNumber);
        }
        return strNumber;
    }

    @Override
    public void onSuccess2(String apiName, String returnCode, JSONObject para, JSONArray aryResponse) throws JSONException {
        AppLog.debug(logTag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + aryResponse + " extra = " + para);
        // Each API name matches one request method in this class. A reply with any other name is
        // ignored.
        switch (apiName) {
            case "getMealStatList":
                handleStatList(aryResponse, returnCode);
                break;
            case "getOptionMealMonth":
                // Each options response is cached before parsing so goBack can rebuild the spinner
                // from it later.
                monthList = aryResponse;
                parseOptions(aryResponse, "month");
                break;
            case "getOptionMealDays":
                dayList = aryResponse;
                parseOptions(aryResponse, "day");
                break;
            case "getMealEventPlace":
                placeList = aryResponse;
                parseOptions(aryResponse, "place");
                break;
            case "getMealEventStatistics":
                showSummary(aryResponse);
                break;
            case "getSSOLoginURL":
                // An empty reply shows a failure toast and opens nothing.
                if (aryResponse.length() == 0) {
                    Toast.makeText(LovemealStatList.this, "開啟失敗", Toast.LENGTH_LONG).show();
                    return;
                }
                // Only the first element's url field is used. If that field is missing, getString
                // throws and the exception leaves this method.
                JSONObject item = aryResponse.getJSONObject(0);
                String ssoUrl = item.getString("url");
                Intent intent = new Intent("android.intent.action.VIEW");
                Uri uri = Uri.parse(ssoUrl);
                intent.setData(uri);
                startActivity(intent);
                break;
        }
    }

    private void setupNavigationBar() {
        // The bar's left chevron calls onNavigationBack, so it behaves the same as the hardware
        // back key.
        final NavigationBar naviBar = NavigationBar.newInstance();
        View.OnClickListener oclBtnOk = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNavigationBack(v);
            }
        };
        naviBar.setLeftView(
                NavigationBar.createButton(
                        this,
                        R.drawable.icon_chevron_left,
                        null,
                        null,
                        -1,
                        oclBtnOk
                ));
        naviBar.setTitle("餐食券");

        // 塞到 Layout 中
        final FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // It adds the bar when the container is empty and replaces it otherwise, so the container
        // never holds two bars.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, naviBar);
            // commitAllowingStateLoss does not throw when state has already been saved, but a
            // commit made then can be lost on restore.
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, naviBar);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * 方法 : 查詢點名單統計資料
     *
     * @param postData JSON 資料
     */
    private void requestStatList(final JSONObject postData, final String method) {
        // 顯示處理中
        progressDialog = new ProgressDialog(this);
        // showRows dismisses this dialog, and onFailure does when the request fails.
        progressDialog.setMessage(getString(R.string.loading));
        // A new dialog is created and shown for every stat list request, before the call is sent.
        progressDialog.show();
        AppLog.debug(logTag, "input_para = " + postData);
        // The filter JSON is encoded with ParamCodec into the operator query parameter, and sort
        // is sent empty.
        String encodePara = ParamCodec.encode(postData.toString());
        String sub_path = "web-lovemeal/res/oauth_data/gen/fd_row/" +
                "pack_uuid/" + packUuid + "?operator=" + encodePara + "&sort=";
        // The level tag is sent along with the request, which is how the reply reaches the right
        // branch of handleStatList.
        new ApiRequest3(this).request("getMealStatList", session.getTargetUrlBase(),
                sub_path, new JSONObject(), session.getAccessToken(), method, 0);


    }

    /**
     * 方法 : 載入日期
     */
    private void loadDays(String selectedMonth) {
        // The parameter shadows the field of the same name. Callers pass the field's current
        // value.
        String sub_path = "web-lovemeal/res/oauth_data/date_list/year_month/" + selectedMonth;
        new ApiRequest3(this).request("getOptionMealDays", session.getTargetUrlBase(),
                sub_path, new JSONObject(), session.getAccessToken(), 0);
    }

    /**
     * 方法 : 查詢區域
     */
    private void loadAreas() {
        // The district list uses a fixed path that carries no pack, month or day.
        new ApiRequest3(this).request("getMealEventPlace", session.getTargetUrlBase(),
                "web-lovemeal/res/oauth_data/gen/addr_city/addr_city_area_list", new JSONObject(), session.getAccessToken(), 0);
    }

    /**
     * 方法 : 查詢活動統計資料
     */
    private void loadStatistics() {
        String fdPackUuid = packUuid;
        // Fetches the pack's summary record, which showSummary renders into the header.
        String sub_path = "web-lovemeal/res/oauth_data/gen/fd_pack/uuid/" + fdPackUuid;
        new ApiRequest3(this).request("getMealEventStatistics", session.getTargetUrlBase(),
                sub_path, new JSONObject(), session.getAccessToken(), 0);
    }


    @Override
    public void onFailure(String apiName, String returnCode, JSONObject para) {
        // Failures are logged and a failed stat list request closes its dialog, so lists, spinners
        // and the summary keep their previous content.
        AppLog.debug(logTag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para);
        // Only stat list requests open the dialog. The null check covers a failure before
        // requestStatList has ever run.
        if ("getMealStatList".equals(apiName) && progressDialog != null) {
            progressDialog.dismiss();
        }

    }


    private void loadSsoUrl() {
        // Gets a login address for the SSO entry. onSuccess2 opens it, or shows a toast if the
        // reply is empty.
        String sub_path = "web-lovemeal/res/oauth_data/login_token_url/url_data";
        new ApiRequest3(this).request("getSSOLoginURL", session.getTargetUrlBase(),
                sub_path, new JSONObject(), session.getAccessToken(), 0);
    }
}
