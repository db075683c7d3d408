/*
 * Shows a list of per-class statistics for one date, from the same stop_lsn select service, using
 * method statisticDate. initialize takes the date from the launching intent, falling back to
 * DateTools.currentTimestamp(8), then builds the list, toolbar, date bar and a fixed header row,
 * and requests that date. A get_stop_lsn success replaces the items list and rebinds the adapter,
 * which reads the list through getItems. onDateChanged stores a new date and requests again, and
 * failures show an alert built from the server message.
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
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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

import tw.com.gartavan.app.scss12.schapp.pub.ModelDatebar;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class StopLsnStatisticClsActivity extends BaseActivity implements ApiCallback, UploadResultListener, ApiErrorListener {
    // Core
    private AppGlobals session;
    private UserInfo dataManager;
    // Tag
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    /**
     * Built in initialize before setupRecyclerView attaches it and before any reply reaches
     * applyClasses, which calls notifyDataSetChanged on it.
     */
    private ClsAdapter adapter;

    // Member
    private RecyclerView recyclerView;
    /**
     * Container outside the list that receives the header row in addHeaderView.
     */
    private LinearLayout headerLayout;
    /**
     * One JSONObject per class. applyClasses replaces the whole list, and the adapter reads it
     * through getItems.
     */
    private ArrayList items = new ArrayList<JSONObject>();
    /**
     * This starting value is overwritten by loadDateArgument during initialize, before anything
     * reads it.
     */
    private String date = DateTools.currentTimestamp(8);

    /**
     * Also looks up headerLayout, so it must run before addHeaderView.
     */
    private void setupRecyclerView() {
        recyclerView = (RecyclerView) findViewById(R.id.listRecycle);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        headerLayout = (LinearLayout) findViewById(R.id.headerLayout);
    }

    private void addHeaderView() {
        // Inflated without a parent and appended to the header container. It runs once from
        // initialize, and each call adds another header view.
        View headerView = LayoutInflater.from(this).inflate(R.layout.models_stop_lsn_statistic_cls_header_item, null);
        headerLayout.addView(headerView);
    }

    /**
     * Copies each element of the reply into a fresh list and rebinds all rows. An empty array
     * clears the list; a non-object element throws JSONException to the caller.
     */
    private void applyClasses(JSONArray para) throws JSONException {
        items = new ArrayList<JSONObject>();
        for (int i = 0; i < para.length(); i++) {
            items.add(para.getJSONObject(i));
        }
        adapter.notifyDataSetChanged();
    }

    ///// +Model - Common
    private void setupFooter() {

    }

    /**
     * Adds a date bar built from the current date, or replaces the existing one, so repeated calls
     * keep a single bar in the container.
     */
    private void showDateBar() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (fragmentManager.findFragmentById(R.id.modeldatebarLayout) == null) {
            fragmentTransaction.add(R.id.modeldatebarLayout, new ModelDatebar(this, date));
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.modeldatebarLayout, new ModelDatebar(this, date));
            fragmentTransaction.commit();
        }
    }

    /**
     * Builds the top bar with a back button wired to onNavigationClick and a fixed title, adding
     * or replacing it as showDateBar does.
     */
    private void setupToolbar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, -1, this::onNavigationClick));
        navigationBar.setTitle("暫停實體課問卷調查統計");

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            fragmentTransaction.add(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commit();
        }
    }

    /**
     * Static accessor the adapter uses to reach the activity's current list.
     */
    static ArrayList getItems(StopLsnStatisticClsActivity activity) {
        return activity.items;
    }

    ///// +Initialize Model
    private void initialize() {
        // Model
        session = AppGlobals.getInstance();
        dataManager = AccountManager.getInstance(this).getCurrentUser();

        adapter = new ClsAdapter(this);

        // View
        setupRecyclerView();

        // Model
        loadDateArgument();
        setupToolbar();
        showDateBar();
        setupFooter();
        // Needs headerLayout, which setupRecyclerView found above.
        addHeaderView();

        // Initial Data
        requestClassStatistics();
    }
    ///// -Initialize Model

    ///// +Click/Action - Model
    private void onNavigationClick(View view) {
        goBack();
    }
    ///// -Click/Action - Model

    ///// +Api
    @Override
    public void onResult(final JSONObject response, final String apiName) {
    }


    /**
     * Requests the per-class rows for the current date, with method statisticDate, under the call
     * name onSuccess2 matches. If building the parameters throws, the catch prints it and no
     * request is sent.
     */
    protected void requestClassStatistics() {
        JSONObject para = new JSONObject();
        try {
            para.put("method", "statisticDate");
            para.put("date", date);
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
        finish();
    }

    @Override
    public void onDateChanged(String para) {
        // Refresh input date
        date = para;
        // Stores the new date and fetches its rows again. The old rows stay on screen until the
        // reply arrives.
        requestClassStatistics();
    }
    ///// -Helper

    @Override
    public void onSuccess2(String apiName, String returnCode, JSONObject extraData, JSONArray para) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para + " extra = " + extraData);
        // Routes by the call name given in requestClassStatistics; replies under any other name
        // are ignored.
        switch (apiName) {
            case "get_stop_lsn":
                applyClasses(para);
                break;
        }
    }

    /**
     * Takes the date that the per-date screen's row click puts under "date".
     */
    private void loadDateArgument() {
        Intent intent = getIntent();
        date = intent.getStringExtra("date");
        // getStringExtra returns null when no "date" extra was sent. A null or empty value falls
        // back to today's value from DateTools.
        if (date == null || date.isEmpty()) {
            date = DateTools.currentTimestamp(8);
        }
    }

    ///// +Activity States
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppGlobals.getInstance().pushActivity(this);
        // The layout must be set first, because initialize looks up views and containers in it.
        setContentView(R.layout.models_stop_lsn_statistic_cls);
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
    class ClsAdapter extends RecyclerView.Adapter {

        private final LayoutInflater inflater;
        private final Context context;

        public ClsAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            // Counts through the activity's current list, so it follows each replacement made by
            // applyClasses.
            return getItems(StopLsnStatisticClsActivity.this).size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ClsViewHolder clsViewHolder = (ClsViewHolder) holder;
            JSONObject menuItem = (JSONObject) getItems(StopLsnStatisticClsActivity.this).get(position);

            // Missing fields give "" for the name and status and 0 for the count.
            String clsName = menuItem.optString("classname");
            String status = menuItem.optString("status");
            int count = menuItem.optInt("count");

            String statusString = "";
//            0: 全班正常上課,
//            1: 全班暫停實體課,
//            2: 部分學生暫停實體課,
//            3: 尚未填寫
//            4: 全校暫停實體課
            clsViewHolder.stdText.setText(String.valueOf(count));
            clsViewHolder.clsText.setText(clsName);
            // Each known status sets both the label and the text color, and "1" and "4" share the
            // same color. Any other value clears the label but leaves the color from the holder's
            // last bind.
            switch (status) {
                case "1":
                    statusString = "全班暫停實體課";
                    clsViewHolder.resultText.setTextColor(Color.parseColor("#e06715"));
                    break;
                case "4":
                    statusString = "全校暫停實體課";
                    clsViewHolder.resultText.setTextColor(Color.parseColor("#e06715"));
                    break;
                case "2":
                    statusString = "部分學生暫停實體課";
                    clsViewHolder.resultText.setTextColor(Color.parseColor("#2e489f"));
                    break;
                case "3":
                    statusString = "尚未填寫";
                    clsViewHolder.resultText.setTextColor(Color.parseColor("#777777"));
                    break;
                case "0":
                    statusString = "全班正常上課";
                    clsViewHolder.resultText.setTextColor(Color.parseColor("#383838"));
                    break;
                default:
                    statusString = "";
                    break;
            }
            clsViewHolder.resultText.setText(statusString);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Inflated against the parent but not attached, because RecyclerView attaches the view
            // itself.
            View view = inflater.inflate(R.layout.models_stop_lsn_statistic_cls_list_item, viewGroup, false);
            return new ClsViewHolder(view);
        }

        /**
         * Holds the row's three text views, looked up once for each inflated item.
         */
        class ClsViewHolder extends RecyclerView.ViewHolder {
            AlleTextView clsText;
            AlleTextView resultText;
            AlleTextView stdText;

            ClsViewHolder(View itemView) {
                super(itemView);
                clsText = (AlleTextView) itemView.findViewById(R.id.clsText);
                resultText = (AlleTextView) itemView.findViewById(R.id.resultText);
                stdText = (AlleTextView) itemView.findViewById(R.id.stdText);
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

            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(message).setPositiveButton(R.string.confirm, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    ///// -Esternal Class

}
