/*
 * Shows a list of per-date statistics for one month, taken from the stop_lsn select service, and
 * opens the per-class screen for a tapped date. onCreate sets the layout and calls initialize,
 * which builds the adapter, list, toolbar and month bar, then sends the first request for the
 * current month value. A success reply named get_stop_lsn replaces the statistics list and
 * refreshes the adapter, which reads that list through getStatistics each time it counts or binds.
 * A new month from onDateChanged repeats the request, and failures show an alert built from the
 * server message.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;

import app.listener.ApiCallback;
import app.listener.UploadResultListener;

import app.api.ApiRequest3;

import app.core.ApiErrorListener;
import app.core.AppLog;
import app.core.AppGlobals;

import app.core2.AccountManager;

import app.date.DateTools;

import base.BaseActivity;

import user.UserInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.ModelMonthbar;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class StopLsnStatisticActivity extends BaseActivity implements ApiCallback, UploadResultListener, ApiErrorListener {
    // Core
    private AppGlobals session;
    private UserInfo dataManager;
    // Tag
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    /**
     * Built in initialize before setupRecyclerView attaches it and before any reply reaches
     * applyStatistics, which calls notifyDataSetChanged on it.
     */
    private DateAdapter adapter;

    // Member
    private RecyclerView recyclerView;
    /**
     * One JSONObject per date. The adapter reads it through getStatistics rather than keeping its
     * own reference, so when applyStatistics swaps in a new list object, the next notify shows it.
     */
    private ArrayList statistics = new ArrayList<JSONObject>();
    /**
     * Month sent with every request and handed to the month bar. It starts as
     * DateTools.currentTimestamp(6) and is replaced only in onDateChanged.
     */
    private String month = DateTools.currentTimestamp(6);

    /**
     * Copies each element of the reply array into a fresh list, then has the adapter rebind all
     * rows. An empty array gives an empty list and no rows; a non-object element throws
     * JSONException back to onSuccess2's caller.
     */
    private void applyStatistics(JSONArray para) throws JSONException {
        statistics = new ArrayList<JSONObject>();
        for (int i = 0; i < para.length(); i++) {
            statistics.add(para.getJSONObject(i));
        }
        adapter.notifyDataSetChanged();
    }

    ///// +Model - Common
    private void setupFooter() {
    }

    /**
     * Puts a month bar built from the current month into its container. It adds the bar when the
     * container is empty and replaces it otherwise, so repeated calls keep a single bar.
     */
    private void showMonthBar() {
        FragmentManager modeloverviewboxFragmentManager = getSupportFragmentManager();
        FragmentTransaction modeloverviewboxFragmentTransaction = modeloverviewboxFragmentManager.beginTransaction();
        if (modeloverviewboxFragmentManager.findFragmentById(R.id.modeldatebarLayout) == null) {
            modeloverviewboxFragmentTransaction.add(R.id.modeldatebarLayout, new ModelMonthbar(this, month));
            modeloverviewboxFragmentTransaction.commit();
        } else {
            modeloverviewboxFragmentTransaction.replace(R.id.modeldatebarLayout, new ModelMonthbar(this, month));
            modeloverviewboxFragmentTransaction.commit();
        }

    }

    /**
     * Builds the top bar with a back button wired to onNavigationClick and a fixed title, then
     * adds or replaces it in its container, as showMonthBar does.
     */
    private void setupToolbar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, -1, this::onNavigationClick));
        navigationBar.setTitle("暫停實體課問卷調查統計");

        FragmentManager modeloverviewboxFragmentManager = getSupportFragmentManager();
        FragmentTransaction modeloverviewboxFragmentTransaction = modeloverviewboxFragmentManager.beginTransaction();
        if (modeloverviewboxFragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            modeloverviewboxFragmentTransaction.add(R.id.modeltopLayout, navigationBar);
            modeloverviewboxFragmentTransaction.commit();
        } else {
            modeloverviewboxFragmentTransaction.replace(R.id.modeltopLayout, navigationBar);
            modeloverviewboxFragmentTransaction.commit();
        }
    }

    /**
     * Static accessor the adapter uses to reach the activity's current list; it returns the field
     * itself.
     */
    static ArrayList getStatistics(StopLsnStatisticActivity activity) {
        return activity.statistics;
    }

    ///// +Initialize Model
    private void initialize() {
        // Model
        session = AppGlobals.getInstance();
        dataManager = AccountManager.getInstance(this).getCurrentUser();

        adapter = new DateAdapter(this);

        // View
        setupRecyclerView();

        // Model
        setupToolbar();
        // The month bar receives the initial month here, and requestStatistics below sends the
        // same value.
        showMonthBar();
        setupFooter();

        // Initial Data
        requestStatistics();
    }
    ///// -Initialize Model

    ///// +Click/Action - Model
    private void onNavigationClick(View view) {
        goBack();
    }
    ///// -Click/Action - Model

    ///// +View/RecyclerView
    private void setupRecyclerView() {
        recyclerView = (RecyclerView) findViewById(R.id.listRecycle);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    ///// -View/RecyclerView

    ///// +Api
    @Override
    public void onResult(final JSONObject response, final String apiName) {
    }


    /**
     * Asks the stop_lsn select service for the month's per-date rows, with method statisticMonth.
     * The first argument names the call, and onSuccess2 matches on that name. If building the
     * parameters throws, the catch prints it and no request is sent.
     */
    protected void requestStatistics() {
        JSONObject para = new JSONObject();
        try {
            para.put("method", "statisticMonth");
            para.put("month", month);
            new ApiRequest3(this).request(
                    "get_stop_lsn",
                    session.getTargetUrlBase(),
                    "web-absent/service/oauth_data/stop_lsn/select",
                    para,
                    session.getAccessToken()
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResultArray(final JSONArray response, final String apiName, final JSONObject extraData) {
        // Only logs; the list is filled from onSuccess2.
        AppLog.debug(tag, "ApiName = " + apiName + " para = " + response);
    }
    ///// -Api

    ///// +Helper
    public void goBack() {
        // The back key and the toolbar button both end the screen through here.
        finish();
    }

    @Override
    public void onDateChanged(String para) {
        // Refresh input date
        month = para;
        // Stores the new month and fetches its rows again. The old rows stay on screen until the
        // reply arrives.
        requestStatistics();
    }
    ///// -Helper

    @Override
    public void onSuccess2(String apiName, String returnCode, JSONObject extraData, JSONArray para) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para + " extra = " + extraData);
        // Routes by the call name given in requestStatistics; replies under any other name are
        // ignored.
        switch (apiName) {
            case "get_stop_lsn":
                applyStatistics(para);
                break;
        }
    }

    ///// +Activity States
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppGlobals.getInstance().pushActivity(this);
        setContentView(R.layout.models_stop_lsn_statistic);
        // The layout must be set first, because initialize looks up the list view and fragment
        // containers in it.
        initialize();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only the first event of a back press closes the screen. Repeats from a held key go
            // to the default handling.
            if (event.getRepeatCount() == 0) {
                goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    ///// -Activity States

    ///// +Esternal Class
    class DateAdapter extends RecyclerView.Adapter {

        private final LayoutInflater inflater;
        private final Context context;

        public DateAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            // Counts through the activity's current list, so it follows each replacement made by
            // applyStatistics.
            return getStatistics(StopLsnStatisticActivity.this).size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final DateViewHolder infoViewHolder = (DateViewHolder) holder;
            JSONObject menuItem = (JSONObject) getStatistics(StopLsnStatisticActivity.this).get(position);

            // optInt gives 0 for a missing or non-numeric field, so a row without counts shows
            // zeros.
            int donecount = menuItem.optInt("donecount");
            int undonecount = menuItem.optInt("undonecount");
            int registerStdCount = menuItem.optInt("std_count");
            int registerClsCount = menuItem.optInt("cls_count");
            // For example, cls_count 3 and std_count 12 give "3班 12位".
            String registerCountString = String.format("%d班 %d位", registerClsCount, registerStdCount);

            final String date = menuItem.optString("date");
            // The raw date is kept for the click intent, and only the formatted text is displayed.
            final String monthDateString = DateTools.formatByStyle(date, false, "34");

            String reportStatusString = "";
            // A missing status yields "", which falls through to the default branch.
            String reportStatus = menuItem.optString("status");
//            0 : 全校正常上課
//            1 : 全校暫停實體課
//            2: 部分班級暫停實體課，
//            3 : 尚未填寫
            infoViewHolder.rowLayout.setBackgroundColor(Color.WHITE);
            // The background (set just above) and the date color are reset before the switch
            // because a recycled holder keeps the previous row's colors. Only status "1" changes
            // them again.
            infoViewHolder.dateText.setTextColor(Color.BLACK);
            // Status "0" and "2" share one label. Any other value, including empty, gets the
            // default label with black text. The status text color is set in every branch, so it
            // never carries over from an earlier bind.
            switch (reportStatus) {
                case "1":
                    infoViewHolder.rowLayout.setBackgroundColor(Color.parseColor("#fdfcf7"));
                    infoViewHolder.dateText.setTextColor(Color.parseColor("#e06715"));
                    infoViewHolder.statusText.setTextColor(Color.parseColor("#e06715"));
                    reportStatusString = "全校暫停實體課";
                    break;
                case "0":
                case "2":
                    infoViewHolder.statusText.setTextColor(Color.BLACK);
                    reportStatusString = "全校正常上課或部分班級暫停實體課";
                    break;
                case "3":
                    infoViewHolder.statusText.setTextColor(Color.parseColor("#777777"));
                    reportStatusString = "尚未填寫";
                    break;
                default:
                    infoViewHolder.statusText.setTextColor(Color.BLACK);
                    reportStatusString = "全校正常上課";
                    break;
            }
            infoViewHolder.dateText.setText(monthDateString);
            infoViewHolder.statusText.setText(reportStatusString);
            infoViewHolder.doneText.setText(String.format("完成 %d班" , donecount));
            infoViewHolder.undoneText.setText(String.format("未填 %d班", undonecount));
            infoViewHolder.absentText.setText(registerCountString);
            // Tapping a row opens the per-class screen and passes the unformatted date under
            // "date", which that screen reads in loadDateArgument.
            infoViewHolder.rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent clickIntent = new Intent(StopLsnStatisticActivity.this, StopLsnStatisticClsActivity.class);
                    clickIntent.putExtra("date", date);
                    startActivity(clickIntent);
                }
            });

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Inflated against the parent but not attached, because RecyclerView attaches the view
            // itself.
            View view = inflater.inflate(R.layout.models_stop_lsn_statistic_list_item, viewGroup, false);
            return new DateViewHolder(view);
        }

        /**
         * Holds the row's views, looked up once for each inflated item and reused on every later
         * bind.
         */
        class DateViewHolder extends RecyclerView.ViewHolder {
            AlleTextView dateText;
            AlleTextView statusText;
            AlleTextView doneText;
            AlleTextView undoneText;
            AlleTextView absentText;
            RelativeLayout rowLayout;
            FlexboxLayout flexboxLayout;

            DateViewHolder(View itemView) {
                super(itemView);
                dateText = (AlleTextView) itemView.findViewById(R.id.dateText);
                statusText = (AlleTextView) itemView.findViewById(R.id.statusText);
                doneText = (AlleTextView) itemView.findViewById(R.id.doneText);
                undoneText = (AlleTextView) itemView.findViewById(R.id.undoneText);
                absentText = (AlleTextView) itemView.findViewById(R.id.absentText);
                rowLayout = (RelativeLayout) itemView.findViewById(R.id.layout);
                flexboxLayout = (FlexboxLayout) itemView.findViewById(R.id.flexbox_layout);
            }
        }
    }

    @Override
    public void onFailure(String apiName, String returnCode, final JSONObject extraData) {
        AppLog.debug(tag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + extraData);
        // If extraData is null, the has call throws. The catch prints the exception and no dialog
        // appears.
        try {
            String message = "";
            if (extraData.has("message")) {
                message = extraData.getString("message");
            } else {
                message = getString(R.string.unkoown_error);
            }
            // Keeps the text after the first colon, so "E1:Token expired" becomes "Token expired".
            // With no colon, indexOf returns -1, so the whole message stays.
            message = message.substring(message.indexOf(":") + 1);

            // The positive button has no listener, so pressing it only closes the dialog.
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(message).setPositiveButton(R.string.confirm, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    ///// -Esternal Class

}
