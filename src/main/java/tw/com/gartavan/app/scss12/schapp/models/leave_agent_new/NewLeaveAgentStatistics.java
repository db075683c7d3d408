/*
 * Shows the signed-in user's leave statistics. On creation it fills a profile header from the
 * current account and parses two JSON strings from the launching intent. It then sends a
 * leave-agent request whose replies come back through the UploadResultListener callbacks. The
 * intent data picks the date range, which the header row shows and each row's tap passes on. A
 * successful getLeaveAgent reply becomes a list of one header marker plus one JSON object per
 * leave type, which the inner adapter draws as a header and statistic cards. An error reply closes
 * the progress dialog and shows the server message.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;

import app.api.LeaveAgentApi;
import base.BaseActivity;
import app.core.AppLog;
import app.core.AppGlobals;
import app.core2.AccountManager;
import app.core2.PrefsHelper;
import app.listener.UploadResultListener;
import user.UserInfo;
import app.date.DateTools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class NewLeaveAgentStatistics extends BaseActivity implements UploadResultListener{
    /**
     * Keeps only the simple class name for log tags, e.g. "a.b.NewLeaveAgentStatistics" gives
     * "NewLeaveAgentStatistics"; with no dot, lastIndexOf returns -1, so +1 gives 0 and the whole
     * name is kept.
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".")+1);
    private UserInfo userProfile;
    private AppGlobals appGlobals;
    private ProgressDialog progressDialog;

    /**
     * Parsed from the "dashBoard" intent extra and holds the keys for both candidate date ranges;
     * reqStatusData comes from the "reqStatue" extra and decides which range is used.
     */
    private JSONObject dashboardData;
    private JSONObject reqStatusData;
    private String staffAttendanceValue;
    /**
     * Stay empty until initData picks a range; the adapter reads them only when the header binds
     * and when a row is tapped.
     */
    private String startDate = "";
    private String endDate = "";

    private RoundedImageView photoView;
    private LinearLayout applyLinear;
    private AlleTextView positionText, nameText, sexText;


    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this screen with the global activity stack kept by AppGlobals.
        AppGlobals.getInstance().pushActivity(this);

        setContentView(R.layout.activity_new_leave_agent_statistics);
        initData();


    }

    /**
     * Order matters: views must be bound before texts are set, and readIntentExtras must run
     * before the date-range choice below, which dereferences dashboardData and reqStatusData.
     */
    private void initData(){
        appGlobals = AppGlobals.getInstance();
        userProfile = AccountManager.getInstance(this).getCurrentUser();
        staffAttendanceValue = PrefsHelper.getInstance(this).getString("app-staff-attendance");

        bindViews();
        setupNavigationBar();
        setApplyListener();
        readIntentExtras();

        // Failures while filling the profile are only printed, so the statistics request is still
        // sent.
        try{
            positionText.setText(userProfile.getPosName() == null ? "" : userProfile.getPosName());
            nameText.setText(userProfile.getName() == null ? "" : userProfile.getName());
            String pictureUrl = userProfile.getPhotoPath();
            // The photo is loaded only when the path is not empty; Glide shows the default account
            // icon if the load fails.
            if(!"".equals(pictureUrl)){
                String picURL=appGlobals.getTargetUrlBase()+pictureUrl;
                AppLog.debug(tag,"picurl = "+picURL);
                Glide.with(NewLeaveAgentStatistics.this)
                        .load(picURL)
                        .error(R.drawable.icon_account_default)
                        .into(photoView);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // The request goes out before the date range is chosen; the dates only have to be set by
        // the time the adapter binds rows.
        requestStatistics();
        String lib = reqStatusData.optString("lib");
        String lib2 = reqStatusData.optString("lib2_annual_stats");

        // If lib and lib2_annual_stats are both "2", the statistic dates are used. If lib is "2"
        // and lib2_annual_stats is anything else, balance_sdate/balance_edate are used. For any
        // other lib the statistic dates are used. optString gives "" for a missing key, so a
        // missing lib takes the last branch.
        if("2".equals(lib)){
            if("2".equals(lib2)){
                startDate = dashboardData.optString("statistic_start_date");
                endDate = dashboardData.optString("statistic_end_date");
            }
            else{
                startDate = dashboardData.optString("balance_sdate");
                endDate = dashboardData.optString("balance_edate");
            }
        }
        else{
            startDate = dashboardData.optString("statistic_start_date");
            endDate = dashboardData.optString("statistic_end_date");
        }

        // Dismissed by whichever callback arrives, onResult on error or onResultArray on success.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
    }

    @Override
    public void onResult(JSONObject result, String apiName) {
        try{
            progressDialog.dismiss();
            String msg = result.has("message") ? result.getString("message")
                    : getString(R.string.unkoown_error);
            // Keeps the text after the first colon, e.g. "E01:Token expired" becomes "Token
            // expired"; with no colon, indexOf gives -1, so substring(0) keeps the whole message.
            msg = msg.substring(msg.indexOf(":") + 1);
            new AlertDialog.Builder(NewLeaveAgentStatistics.this)
                    .setTitle(R.string.error)
                    .setMessage(msg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sends one request whose only body field is angular=1, with the base URL and access token
     * from AppGlobals; the reply arrives through onResult or onResultArray, and a failure here is
     * only printed.
     */
    protected void requestStatistics(){
        try{
            JSONObject req = new JSONObject();

            LeaveAgentApi leaveAgentApi = new LeaveAgentApi(this);
            req.put("angular","1");
            leaveAgentApi.getLeaveAgent(appGlobals.getTargetUrlBase(), req ,appGlobals.getAccessToken());
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Builds the adapter's item list from the reply. getJSONArray and getJSONObject throw
     * JSONException when any of the five keys is missing; the exception leaves through
     * onResultArray and nothing is shown.
     */
    private void showStatistics(JSONObject obj) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray array = obj.getJSONArray("reqleave_statistics");
        // json11 holds the statistics17 object.
        JSONObject json11 = obj.getJSONObject("statistics17");
        JSONObject json27 = obj.getJSONObject("statistics27");
        JSONObject json28 = obj.getJSONObject("statistics28");
        JSONObject json29 = obj.getJSONObject("statistics29");

        // 假別統計
        JSONObject header = new JSONObject();
        // Marker item: the adapter treats any item with a "header" key as the header row, so it
        // always sits at position 0.
        header.put("header", 1);
        list.add(header);
        for (int i = 0; i < array.length(); i++){
            JSONObject current = array.getJSONObject(i);
            // Entries without "no" get "" and are kept; only 1a, 1b and 1c are dropped.
            String no = current.has("no") ? current.optString("no") : "";
            if( no.equals("1a") ||
                no.equals("1b") ||
                no.equals("1c")){
                // 1a、1b、1c 不列出
            }
            else
                list.add(current);
        }

        // 其他統計
        if ( !StringUtil.isBlank(json11.optString("limit")) ) {
            list.add(json11);
        }
        if ( !StringUtil.isBlank(json27.optString("limit")) ) {
            list.add(json27);
        }
        if ( !StringUtil.isBlank(json28.optString("limit")) ) {
            list.add(json28);
        }
        if ( !StringUtil.isBlank(json29.optString("limit")) ) {
            list.add(json29);
        }


        AppLog.debug(tag,"list = "+list);

        // Each reply creates a new adapter and layout manager, replacing any list shown before.
        StatisticsAdapter adapter = new StatisticsAdapter(NewLeaveAgentStatistics.this, list);
        recyclerView.setLayoutManager( new LinearLayoutManager(NewLeaveAgentStatistics.this));
        recyclerView.setAdapter(adapter);

    }

    @Override
    public void onResultArray(JSONArray result, String apiName, JSONObject jsonobject) throws JSONException {
        AppLog.debug(tag,"ApiName = "+apiName+" para = "+result+" extra = "+jsonobject);
        progressDialog.dismiss();
        switch (apiName){
            case "getLeaveAgent":
                showStatistics(jsonobject);
                break;
        }
    }

    private void bindViews(){
        photoView = findViewById(R.id.accountImg);
        positionText = findViewById(R.id.positionText);
        nameText = findViewById(R.id.nameText);
        sexText = findViewById(R.id.sexText);
        applyLinear = findViewById(R.id.applicationLinear);
        recyclerView = findViewById(R.id.recyclerView);
    }

    private void setApplyListener(){
        // Tapping the apply area opens NewLeaveAgentApply2 without extras.
        applyLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(NewLeaveAgentStatistics.this, NewLeaveAgentApply2.class);
                startActivity(intent);
            }
        });
    }

    private void setupNavigationBar(){
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, -1, this::onNavigationBack));
        navigationBar.setTitle(getString(R.string.leave_agent_title));
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Adds the bar when the container is empty and replaces it otherwise, so repeated setup
        // never stacks bars; commitAllowingStateLoss does not throw if state has already been
        // saved.
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, navigationBar);
            transaction.commitAllowingStateLoss();
        } else {
            transaction.replace(R.id.modeltopLayout, navigationBar);
            transaction.commitAllowingStateLoss();
        }
    }

    private void onNavigationBack(View v) {
        closePage();
    }

    /**
     * A missing or blank extra becomes an empty JSONObject, so later optString calls yield ""
     * instead of failing.
     */
    private void readIntentExtras() {
        Intent it = getIntent();
        String dashboardJson = it.getStringExtra("dashBoard");
        String reqStatus = it.getStringExtra("reqStatue");
        try {
            if (StringUtil.isBlank(dashboardJson)) {
                dashboardData = new JSONObject();
            } else {
                dashboardData = new JSONObject(dashboardJson);
            }

            if (StringUtil.isBlank(reqStatus)) {
                reqStatusData = new JSONObject();
            }
            else {
                reqStatusData = new JSONObject(reqStatus);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void closePage(){
        finish();
    }

    @Override
    protected void onResume(){
        super.onResume();

    }

    /**
     * Renders a list of JSONObjects in two view types: 1 for the header marker, 0 for a leave-type
     * card.
     */
    public class StatisticsAdapter extends RecyclerView.Adapter{
        private final LayoutInflater inflater;
        private final List items;

        public StatisticsAdapter(Context ctx, List items){
            inflater = LayoutInflater.from(ctx);
            this.items = items;
        }

        @Override
        public int getItemCount(){
            return items.size();
        }

        @Override
        public int getItemViewType(int position){
            // Casts every item to JSONObject, so the list must hold only JSONObjects.
            JSONObject obj = (JSONObject) items.get(position);

            if (obj.has("header")) return 1;
            return 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){
            int viewType = getItemViewType(position);
            JSONObject obj = (JSONObject) items.get(position);
            if(viewType == 1){
                HeaderViewHolder header = (HeaderViewHolder) holder;
                header.icon.setImageResource(R.drawable.icon_statistic);
                // The header title adds the chosen range after the label, each date passed through
                // DateTools.formatDate.
                header.title.setText("假別統計".concat(String.format(" (%s ~ %s)",
                        DateTools.formatDate(startDate,"YYY/MM/dd"),
                        DateTools.formatDate(endDate,"YYY/MM/dd"))));
                return;
            }

            StatisticViewHolder statistic = (StatisticViewHolder) holder;
            try{
                // Defaults used when used_days or used_hrs is absent or empty: 0 days and 0 hours.
                int usageDays = 0;
                int usageHours = 0;
                String limitDays = "";

                String name = obj.has("name") ? obj.getString("name") : "";
                String no = obj.has("no") ? obj.getString("no") : "";

                // 17、27、28、29：顯示剩餘天數
                if(no.equals("17")||no.equals("27")||no.equals("28")||no.equals("29")){
                    limitDays = obj.has("limit") ? obj.getString("limit") : "";
                    String daysString = obj.has("used_days") ? obj.getString("used_days") : "";
                    String hoursString = obj.has("used_hrs") ? obj.getString("used_hrs") : "";
                    if(!daysString.equals("")){
                        // Fractions are cut off, not rounded: used_days "2.5" gives 2 and used_hrs
                        // "3.9" gives 3, shown as "2日3時"; with 0 hours only "2日" is shown.
                        usageDays = (int)Float.parseFloat(daysString);
                    }
                    if(!hoursString.equals("")){
                        usageHours = (int)Float.parseFloat(hoursString);
                    }

                    if(usageHours==0)
                        statistic.usedText.setText(String.format("%s日", usageDays));
                    else
                        statistic.usedText.setText(String.format("%s日%s時", usageDays,usageHours));
                    statistic.typeName.setText(name);
                    // A blank limit is shown as "0日", and the same value goes to the detail
                    // screen.
                    statistic.limitText.setText(limitDays.equals("") ? "0日" : limitDays);
                    statistic.limitTitle.setText("剩餘天數");
                    // Copied into final locals so the anonymous click listener can capture them.
                    final int days = usageDays;
                    final int hours = usageHours;
                    final String limit = limitDays;
                    statistic.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent detailIntent = new Intent(NewLeaveAgentStatistics.this, NewLeaveAgentStatisticsDetail.class);
                            detailIntent.putExtra("no", no);
                            detailIntent.putExtra("name", name);
                            detailIntent.putExtra("used", hours==0? String.format("%s日", days) : String.format("%s日%s時", days,hours));
                            detailIntent.putExtra("limit", limit.equals("") ? "0日" : limit);
                            detailIntent.putExtra("sdate", startDate);
                            detailIntent.putExtra("edate", endDate);
                            startActivity(detailIntent);
                        }
                    });
                }
                else{
                    String usedDays = obj.has("used_days") ? obj.getString("used_days") : "";
                    String usedHrs = obj.has("used_hrs") ? obj.getString("used_hrs") : "";
                    // A missing limit_days becomes "0" and shows "0日"; a present but empty value
                    // stays "" and shows "-".
                    limitDays = obj.has("limit_days") ? obj.getString("limit_days") : "0";
                    if(!usedDays.equals("")){
                        usageDays = (int)Float.parseFloat(usedDays);
                    }
                    if(!usedHrs.equals("")){
                        usageHours = (int)Float.parseFloat(usedHrs);
                    }
                    if(!limitDays.equals("")){
                        // Drops the fraction from the approved days, e.g. "14.0" becomes "14",
                        // shown as "14日".
                        limitDays = String.valueOf((int)Float.parseFloat(limitDays));
                    }
                    statistic.typeName.setText(name);
                    if(usageHours==0)
                        statistic.usedText.setText(String.format("%s日", usageDays));
                    else
                        statistic.usedText.setText(String.format("%s日%s時", usageDays, usageHours));

                    // Leave type "12" always shows "-" as its limit, whatever limit_days holds.
                    if(no.equals("12")){
                        statistic.limitText.setText("-");
                    }else{
                        if(limitDays.equals("")){
                            statistic.limitText.setText("-");
                        }else{
                            statistic.limitText.setText(limitDays+"日");
                        }
                    }
                    statistic.limitTitle.setText("核定天數");
                    final int days = usageDays;
                    final int hours = usageHours;
                    final String limit = limitDays;
                    statistic.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent detailIntent = new Intent(NewLeaveAgentStatistics.this, NewLeaveAgentStatisticsDetail.class);
                            detailIntent.putExtra("no", no);
                            detailIntent.putExtra("name", name);
                            // Sends the same days/hours text that the card shows.
                            detailIntent.putExtra("used", hours==0? String.format("%s日", days) : String.format("%s日%s時", days,hours));
                            // An empty limit is sent as "-", otherwise the truncated number with
                            // the day suffix.
                            detailIntent.putExtra("limit", limit.equals("") ? "-" : limit+"日");
                            detailIntent.putExtra("sdate", startDate);
                            detailIntent.putExtra("edate", endDate);
                            startActivity(detailIntent);
                        }
                    });
                }

            }catch (JSONException e){
                e.printStackTrace();
            }

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
            // Type 1 inflates the header layout; every other type inflates the statistic card
            // layout.
            if (viewType == 1){
                View view=inflater.inflate(R.layout.activity_new_leave_agent_list_header,parent,false);
                return new HeaderViewHolder(view);
            }

            View view=inflater.inflate(R.layout.activity_new_leave_agent_statistics_list,parent,false);
            return new StatisticViewHolder(view);
        }

        /**
         * Holds a card's text views and the clickable container that opens the detail screen.
         */
        class StatisticViewHolder extends RecyclerView.ViewHolder{
            AlleTextView typeName,usedText,limitText,limitTitle;
            CardView cardView;
            RelativeLayout container;

            StatisticViewHolder(View v){
                super(v);
                typeName = v.findViewById(R.id.typeName);
                usedText = v.findViewById(R.id.used);
                limitText = v.findViewById(R.id.limit);
                limitTitle = v.findViewById(R.id.limit_title);
                cardView = v.findViewById(R.id.cardView1);
                container = v.findViewById(R.id.layout);
            }
        }

        /**
         * Holds the header row's icon and title, which get the statistics icon and date-range
         * title when bound.
         */
        class HeaderViewHolder extends RecyclerView.ViewHolder{
            ImageView icon;
            AlleTextView title;

            HeaderViewHolder(View v){
                super(v);
                icon = v.findViewById(com.youth.banner.R.id.icon);
                title = v.findViewById(com.youth.banner.R.id.title);
            }

        }

    }
}
