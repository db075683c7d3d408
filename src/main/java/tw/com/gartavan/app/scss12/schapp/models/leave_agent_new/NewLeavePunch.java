/*
 * Runs an online punch screen: a live clock, the IP the server reports for this device, today's
 * work sign-in and sign-out times, and a list of today's overtime requests, each with its own
 * sign-in and sign-out cards. Each action builds a small JSONObject and passes it to a
 * LeaveAgentApi bound to this activity. Replies come back through the UploadResultListener
 * callbacks: onResultArray dispatches on the API name, and onResult shows an error dialog. After a
 * work punch the sign log is reloaded, and after an overtime punch the dashboard is reloaded. The
 * punchoutTime field is filled from the sign-log reply and read by the click handler to decide
 * whether a sign-out needs confirming.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.LeaveAgentApi;

import app.core.AppLog;
import app.core.AppGlobals;

import app.core2.AccountManager;

import app.date.DateTools;

import app.listener.UploadResultListener;

import base.BaseActivity;

import user.UserInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Acts as its own result listener, so every LeaveAgentApi created here reports back to the two
 * callbacks below.
 */
public class NewLeavePunch extends BaseActivity implements UploadResultListener
{
    /**
     * Class name with the package cut off at the last dot, used as the log tag; for example
     * a.b.NewLeavePunch becomes NewLeavePunch.
     */
    private final String simpleClassName = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private AppGlobals appGlobals;
    /**
     * Holds the clock ticker on the looper of the thread that constructs the activity; onResume
     * posts the ticker and onPause removes it.
     */
    private final Handler handler = new Handler(Looper.myLooper());
    /**
     * Shown only by requestIp and dismissed by either result callback; while it is showing, the
     * click listener ignores every button.
     */
    private ProgressDialog progressDialog;
    private RecyclerView recyclerView;
    private LeavePunchAdapter adapter;
    /**
     * One-second clock update that reposts itself; it is built in initialize, which runs before
     * onResume first posts it.
     */
    private Runnable timeTicker;
    private UserInfo repository;

    private AlleTextView ipText;
    private AlleTextView ipRefreshText;
    AlleTextView timeText;
    private AlleTextView inText;
    private AlleTextView outText;
    private AlleTextView signLogText;
    private AlleTextView inSetText;
    private AlleTextView outSetText;
    private AlleTextView todayOtsText;
    private AlleTextView outLimitText;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AppGlobals.getInstance().pushActivity(this);
        setContentView(R.layout.activity_new_leave_punch);
        initialize();
    }

    /**
     * Views must be bound before listeners are attached and before recyclerView gets its adapter,
     * and timeTicker must exist before onResume posts it.
     */
    private void initialize()
    {
        appGlobals = AppGlobals.getInstance();
        repository = AccountManager.getInstance(this).getCurrentUser();
        progressDialog = new ProgressDialog(this);

        bindViews();
        setupToolbar();
        setClickListeners();

        adapter = new LeavePunchAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        timeTicker = new Runnable() {
            @Override public void run() {
                SpannableString s = new SpannableString(DateTools.formatDate(DateTools.currentTimestamp(14), "目前時間：yyyy-MM-dd HH:mm:ss"));
                // Index 16 skips the five-character prefix, the ten-character date and the space,
                // so when the prefix is printed as written, the red span covers only the HH:mm:ss
                // part.
                s.setSpan(new ForegroundColorSpan(Color.parseColor("#ff0000")), 16, s.length(), 0);
                timeText.setText(s);
                // Reposting from inside run keeps the clock updating about once a second until
                // onPause removes the pending callback.
                handler.postDelayed(timeTicker, 1000);
            }
        };

        // All three requests are sent at once; only requestIp shows the progress dialog, but
        // whichever reply arrives first dismisses it.
        requestIp();
        loadSignLog();
        loadDashboard();
    }

    private void bindViews()
    {
        timeText = findViewById(R.id.timeText);
        ipText = findViewById(R.id.ipText);
        ipRefreshText = findViewById(R.id.ipRefreshText);
        inText = findViewById(R.id.inText);
        inSetText = findViewById(R.id.inSetText);
        outText = findViewById(R.id.outText);
        outSetText = findViewById(R.id.outSetText);
        outLimitText = findViewById(R.id.outLimitText);
        signLogText = findViewById(R.id.signLogText);
        todayOtsText = findViewById(R.id.tv_mytodayots);
        recyclerView = findViewById(R.id.recyclerView);
    }

    private void setClickListeners()
    {
        View.OnClickListener listener = new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                // A pending request blocks all four buttons, so a second punch cannot be sent
                // until the dialog is dismissed by a reply.
                if (progressDialog.isShowing())return;
                switch (v.getId())
                {
                    case R.id.inSetText:
                    {
                        submitPunchIn();
                        break;
                    }
                    case R.id.outSetText:
                    {
                        // Takes characters 8 to 11 of the 14-character timestamp, which is the
                        // HHmm part if the layout is yyyyMMddHHmmss, so it can be compared as a
                        // number with punchoutTime.
                        String currentTime = DateTools.currentTimestamp(14).substring(8,12);
                        try
                        {
                            // An empty punchoutTime, which is the value before the sign-log reply
                            // arrives, sends the sign-out straight away. Otherwise, with
                            // punchoutTime 1730 and a current time of 1645, 1730 > 1645 opens the
                            // early sign-out confirmation, while at 1730 or later the request goes
                            // through directly.
                            if(punchoutTime.isEmpty() || Integer.parseInt(punchoutTime) <= Integer.parseInt(currentTime)){
                                submitPunchOut();
                            }
                            else {
                                new AlertDialog.Builder(NewLeavePunch.this).setTitle(R.string.notice).setMessage("未到下班時間，確定要提早簽退嗎？")
                                        .setCancelable(true)
                                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                submitPunchOut();

                                            }
                                        }).setNegativeButton(R.string.cancel, null).show();

                            }


                        }
                        catch (Exception e)
                        {
                            // A non-numeric punchoutTime or timestamp makes parseInt throw; the
                            // user then gets a failure toast and no request is sent.
                            Toast.makeText(NewLeavePunch.this, "簽退失敗", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                        break;
                    }
                    case R.id.ipRefreshText:
                    {
                        requestIp();
                        break;
                    }
                    case R.id.signLogText:
                    {
                        Intent intent = new Intent(NewLeavePunch.this, NewLeaveAgentSignLog.class);
                        startActivity(intent);
                        break;
                    }
                }
            }
        };

        ipRefreshText.setOnClickListener(listener);
        inSetText.setOnClickListener(listener);
        outSetText.setOnClickListener(listener);
        signLogText.setOnClickListener(listener);
    }

    private void setupToolbar()
    {
        // Builds a title bar whose left chevron calls finishPage.
        NavigationBar fm = NavigationBar.newInstance();
        fm.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, -1, v -> onBackClick(v)));
        fm.setTitle("線上打卡");

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // Adds the bar if the container is empty and replaces it otherwise, so recreating the
        // activity does not stack two bars; commitAllowingStateLoss lets the commit go through
        // even after state has been saved.
        if (manager.findFragmentById(R.id.modeltopLayout) == null) {transaction.add(R.id.modeltopLayout, fm); transaction.commitAllowingStateLoss();}
        else {transaction.replace(R.id.modeltopLayout, fm); transaction.commitAllowingStateLoss();}
    }

    private void onBackClick(View view)
    {
        finishPage();
    }

    /**
     * Asks the server for the caller's IP; the reply is handled in the getIP case, which updates
     * ipText and shows a toast.
     */
    protected void requestIp()
    {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        JSONObject para = new JSONObject();
        try
        {
            para.put("getip", "1");
            LeaveAgentApi api = new LeaveAgentApi(this);
            api.getIp(appGlobals.getTargetUrlBase(), para, appGlobals.getAccessToken());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Fetches today's overtime requests; the reply reaches the getDashboard case and fills the
     * adapter.
     */
    protected void loadDashboard()
    {
        JSONObject para = new JSONObject();
        try
        {
            LeaveAgentApi api = new LeaveAgentApi(this);
            para.put("angular", "1");
            api.getDashboard(appGlobals.getTargetUrlBase(), para, appGlobals.getAccessToken());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    protected void loadSignLog()
    {
        JSONObject para = new JSONObject();
        try
        {
            LeaveAgentApi api = new LeaveAgentApi(this);
            // Sends an empty parameter object; the reply is handled in the getPunchSignLog case.
            api.getPunchSignLog(appGlobals.getTargetUrlBase(), para, appGlobals.getAccessToken());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Work-day sign-in; the first argument matches the setPunchin case, which reports the outcome
     * and then reloads the sign log.
     */
    protected void submitPunchIn()
    {
        JSONObject para = new JSONObject();
        try
        {
            para.put("method", "punchin");
            LeaveAgentApi api = new LeaveAgentApi(this);
            api.updateSignlog("setPunchin", appGlobals.getTargetUrlBase(), para, appGlobals.getAccessToken());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Work-day sign-out, reached either directly or through the early sign-out confirmation; its
     * reply is handled in the setPunchout case.
     */
    protected void submitPunchOut()
    {
        JSONObject para = new JSONObject();
        try
        {
            para.put("method", "punchout");
            LeaveAgentApi api = new LeaveAgentApi(this);
            api.updateSignlog("setPunchout", appGlobals.getTargetUrlBase(), para, appGlobals.getAccessToken());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Signs in or out of one overtime request, identified by its group_uuid and id taken from the
     * dashboard item. The method string doubles as the name given to the API call, and the punchin
     * and punchout cases handle replies under those names.
     */
    protected void submitPunchRecord(String method, String groupUuid, int id)
    {
        try
        {
            JSONObject para = new JSONObject();
            para.put("method", method);
            para.put("uuid", groupUuid);
            para.put("id", id);
            para.put("angular", "1");
            LeaveAgentApi api = new LeaveAgentApi(this);
            api.updateReqovertimeGroup(method, appGlobals.getTargetUrlBase(), para, appGlobals.getAccessToken());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Earliest sign-out time as sent by the server, stored raw; it stays empty until the first
     * getPunchSignLog reply.
     */
    String punchoutTime = "";
    @Override
    public void onResultArray(JSONArray para, String apiName, JSONObject extra)
    {
        AppLog.debug(simpleClassName, "ApiName = " + apiName + " para = " + para + " extra = " + extra);
        // Every reply closes the dialog, whether or not requestIp was the call that opened it.
        progressDialog.dismiss();

        switch (apiName)
        {
            case "getDashboard":
            {
                // A missing key gives an empty array, and optJSONArray returns null for a
                // non-array value; both cases hide the header and give the adapter an empty list.
                JSONArray mytodayots = extra.has("mytodayots") ? extra.optJSONArray("mytodayots") : new JSONArray();
                if (mytodayots != null && mytodayots.length() > 0) {
                    todayOtsText.setVisibility(View.VISIBLE);
                }
                else {
                    todayOtsText.setVisibility(View.GONE);
                }
                adapter.setItems(mytodayots != null ? mytodayots : new JSONArray());
                break;
            }
            case "punchin":
            case "punchout":
            {
                // The success flag is the value field of the first array element; a missing
                // element becomes an empty object, so value reads 0 and the failure toast is
                // shown.
                JSONObject descJson = para.optJSONObject(0) == null ? new JSONObject() : para.optJSONObject(0);
                String sign_stime = DateTools.formatTime(extra.optString("sign_stime"));
                String sign_etime = DateTools.formatTime(extra.optString("sign_etime"));
                int value = descJson.optInt("value");
                String message = extra.optString("message");
                if (value > 0)
                {
                    if(apiName.equals("punchin")){
                        Toast.makeText(NewLeavePunch.this, String.format("加班簽到成功\n時間為：%s", sign_stime), Toast.LENGTH_LONG).show();
                    }
                    else{
                        Toast.makeText(NewLeavePunch.this, String.format("加班簽退成功\n時間為：%s", sign_etime), Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(NewLeavePunch.this, String.format("加班簽到退失敗\n原因：%s", message), Toast.LENGTH_LONG).show();
                }
                // The dashboard is reloaded on success and on failure alike, so the cards always
                // show the server's sign times.
                loadDashboard();
                break;
            }
            case "setPunchin":
            case "setPunchout":
            {
                // Same success rule as the overtime case: value greater than 0 in the first
                // element, with 0 when the element or field is absent.
                JSONObject descJson = para.optJSONObject(0) == null ? new JSONObject() : para.optJSONObject(0);
                int value = descJson.optInt("value");
                String ip = extra.optString("ip");
                String message = extra.optString("message");
                String teaName = extra.optString("teaname");
                String timeString = extra.optString("timestring");
                if (value > 0)
                {
                    if(apiName.equals("setPunchin")){
                        Toast.makeText(NewLeavePunch.this, String.format("%s(IP:%s)上班 刷卡成功\n時間為：%s",teaName, ip, timeString), Toast.LENGTH_LONG).show();
                    }
                    else{
                        Toast.makeText(NewLeavePunch.this, String.format("%s(IP:%s)下班 刷卡成功\n時間為：%s",teaName, ip, timeString), Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(NewLeavePunch.this, String.format("%s(IP:%s)簽到退失敗\n原因：%s",teaName, ip, message), Toast.LENGTH_LONG).show();
                }
                // The sign log is reloaded after every work punch, which also refreshes
                // punchoutTime for the next sign-out check.
                loadSignLog();
                break;
            }
            case "getIP":
            {
                // Passing an Object array fills the single %s with the IP string through the
                // varargs parameter.
                Object[] tempStr = {extra.optString("ip")};
                ipText.setText(String.format("目前IP位置：%s",tempStr));
                Toast.makeText(NewLeavePunch.this,"IP位置已重整",Toast.LENGTH_SHORT).show();
                break;
            }
            case "getPunchSignLog":
            {
                // Stored for the sign-out check in the click listener; the formatted copy is only
                // for display.
                punchoutTime = extra.optString("punchout_time");
                Object[] timeStr = {DateTools.formatTime(punchoutTime)};
                String punchIn = extra.optString("punchin");
                String punchOut = extra.optString("punchout");
                outLimitText.setText(String.format("最早可簽退時間為 %s 以後", timeStr));
                inText.setText(String.format("今日簽到時間：%s", punchIn));
                outText.setText(String.format("今日簽退時間：%s", punchOut));
                break;
            }
        }
    }

    @Override public void onResult(JSONObject para, String apiName)
    {
        try
        {
            progressDialog.dismiss();
            // Without a message field, the localized unknown-error string is shown instead.
            String msg = para.has("message") ? para.getString("message") : getString(R.string.unkoown_error);
            // Keeps the text after the first colon, so E01:timeout becomes timeout; with no colon,
            // indexOf gives -1 and the whole message is kept.
            msg = msg.substring(msg.indexOf(':') + 1);
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(msg).setPositiveButton(R.string.confirm, null).show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void finishPage()
    {
        this.finish();
    }

    @Override protected void onPause()
    {
        super.onPause();
        // Stops the clock while the screen is not visible; the pending tick is removed, so no
        // further reposts happen.
        handler.removeCallbacks(timeTicker);
    }

    @Override protected void onResume()
    {
        super.onResume();
        // Restarts the clock one second after the screen returns.
        handler.postDelayed(timeTicker, 1000);
    }

    /**
     * Binds each dashboard overtime request to a card showing its type, reason, planned time,
     * actual sign times and elapsed duration.
     */
    public class LeavePunchAdapter extends RecyclerView.Adapter
    {
        private JSONArray items = new JSONArray();
        private final LayoutInflater inflater;

        public LeavePunchAdapter(Context context)
        {
            inflater = LayoutInflater.from(context);
        }

        public void setItems(JSONArray items) {
            // Replaces the whole list and redraws every row; the array is stored as given.
            this.items = items;
            notifyDataSetChanged();
        }

        @Override public int getItemCount() {
            return items.length();
        }

        class PunchViewHolder extends RecyclerView.ViewHolder
        {
            CardView cardType, cardIn, cardOut;
            AlleTextView typeText, descText, requestTimeText, realStartText, realEndText, totalText;

            PunchViewHolder(View itemView)
            {
                super(itemView);

                cardType = itemView.findViewById(R.id.cardview_type);
                typeText = itemView.findViewById(R.id.tv_type);
                descText = itemView.findViewById(R.id.tv_desc);
                requestTimeText = itemView.findViewById(R.id.tv_req_time);
                realStartText = itemView.findViewById(R.id.tv_real_stime);
                cardIn = itemView.findViewById(R.id.cardview_in);
                realEndText = itemView.findViewById(R.id.tv_real_etime);
                cardOut = itemView.findViewById(R.id.cardview_out);
                totalText = itemView.findViewById(R.id.tv_total);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View v = inflater.inflate(tw.com.gartavan.app.scss12.yunlinschapp.R.layout.item_leave_punch, parent, false);
            PunchViewHolder holder = new PunchViewHolder(v);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            PunchViewHolder pHolder = (PunchViewHolder) holder;

            try
            {
                // A position past the array end gives null here, and the first optString then
                // throws into the catch below, leaving the row as it was.
                JSONObject item = items.optJSONObject(position);
                String pjt = item.optString("pjt");
                String desc = item.optString("req_desc");
                String req_stime = DateTools.formatTime(item.optString("req_stime"));
                String req_etime = DateTools.formatTime(item.optString("req_etime"));
                String req_hour = item.optString("req_hours");
                String req_min = item.optString("req_mins");
                String req_date = item.optString("req_date");
                String sign_stime = DateTools.formatTime(item.optString("sign_stime"));
                String sign_etime = DateTools.formatTime(item.optString("sign_etime"));
                String groupUuid = item.optString("group_uuid");
                int id = item.optInt("id");

                // 計算加班時程
                if(!StringUtil.isBlank(sign_stime) && !StringUtil.isBlank(sign_etime)){
                    // Each endpoint is req_date followed by the sign time with its colons removed
                    // and then five zeros, and secondsBetween measures from the sign-in endpoint
                    // to the sign-out endpoint.
                    int seconds = DateTools.secondsBetween(
                            req_date.concat(sign_stime.replace(":","")).concat("00000"),
                            req_date.concat(sign_etime.replace(":","")).concat("00000"));
                    // For example, 5400 seconds gives 90 whole minutes, so minute is 90 % 60 = 30
                    // and hour is 90 / 60 = 1. Because integer division truncates toward zero, a
                    // gap under a minute in either direction shows as 0 hours 0 minutes.
                    int minute = (seconds/60)%60; int hour = (seconds/60)/60;
                    // A negative gap, meaning sign-out before sign-in, gives a negative hour or
                    // minute and leaves the total blank.
                    if(hour < 0 || minute < 0){
                        pHolder.totalText.setText("");
                    }
                    else{
                        pHolder.totalText.setText(String.format("共%s時%s分",hour, minute));
                    }
                }
                else{
                    pHolder.totalText.setText("");
                }

                // 計算加班類型（0：一般，1：專案）
                switch (pjt){
                    // Any pjt other than 0 or 1 leaves the type label and card colour as the
                    // recycled view already had them.
                    case "0":{
                        pHolder.typeText.setText("一般加班");
                        pHolder.cardType.setCardBackgroundColor(Color.parseColor("#79b2bf"));
                        break;
                    }
                    case "1":{
                        pHolder.typeText.setText("專案加班");
                        pHolder.cardType.setCardBackgroundColor(Color.parseColor("#8BBC87"));
                        break;
                    }
                }

                pHolder.descText.setText(String.format("事由：%s", desc));
                // The planned hours and minutes come from the server as given and are not
                // recomputed from req_stime and req_etime.
                pHolder.requestTimeText.setText(String.format("預計加班時間：%s ~ %s 共%s時%s分", req_stime, req_etime, req_hour, req_min));
                if(!StringUtil.isBlank(sign_stime)){
                    pHolder.realStartText.setText(String.format("電子簽到時間：%s", sign_stime));
                }
                else{
                    pHolder.realStartText.setText("");
                }
                if(!StringUtil.isBlank(sign_etime)){
                    pHolder.realEndText.setText(String.format("電子簽退時間：%s", sign_etime));
                }
                else{
                    pHolder.realEndText.setText("");
                }

                // Each bind replaces the card listeners, so a recycled view always sends the
                // group_uuid and id of the item currently bound to it.
                pHolder.cardIn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        submitPunchRecord("punchin", groupUuid, id);
                    }
                });

                pHolder.cardOut.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        submitPunchRecord("punchout", groupUuid, id);
                    }
                });
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
