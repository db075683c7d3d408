/*
 * Shows, for one date and the whole school, how many teacher and parent temperature reports each
 * grade and then each class has. Loading runs as a fixed chain: getNewList asks for the group list
 * ("getHomeBook"), and onSuccess2 shows it at grade level and then calls getTemp. The temperature
 * reply is indexed into classMap and summed into yearMap, and the adapter looks up each row's
 * counts there. The field level tracks which list is shown: tapping a grade card switches to its
 * classes, and goBack or the back key returns to the grades or closes the screen. A date change or
 * a return from the reply list reloads the data.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiRequest3;
import app.core.ApiErrorListener;
import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.AccountManager;
import app.date.DateTools;
import app.listener.ApiCallback;
import app.listener.UploadResultListener;

import base.BaseActivity;

import user.UserInfo;

import tw.com.gartavan.app.scss12.yunlinschapp.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.ModelDatebar;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class TempGroupListActivity extends BaseActivity implements ApiCallback, UploadResultListener, ApiErrorListener {
    /**
     * Simple class name used as the log tag, e.g. "TempGroupListActivity" cut from the full
     * package-qualified name.
     */
    private final String tag =
            this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private final Calendar calendar = Calendar.getInstance();

    private AppGlobals appGlobals;
    private UserInfo accountData;
    private NavigationBar navigationBar;

    private LinearLayout clsLayout;
    private AlleTextView clsText;
    private AlleTextView noDataText;
    private AlleTextView countText;

    private RecyclerView recyclerView;
    GroupAdapter adapter;
    private LayoutInflater inflater;


    /**
     * Grade rows from the last "getHomeBook" reply, kept so goBack can redraw the grade list
     * without a new request.
     */
    private JSONArray yearList;
    /**
     * JSONObject rows the adapter currently shows; updateRecycle replaces it rather than clearing
     * it.
     */
    private ArrayList groupList = new ArrayList();
    private String date = DateTools.currentTimestamp(8);
    /**
     * "year" while grades are shown, "cls" while one grade's classes are shown, and empty until
     * the first group list arrives.
     */
    private String level = "";
    private String yearId = "";
    /**
     * Grade key (the first character of a class id) mapped to a JSONObject holding that grade's
     * summed teacher and parent counts.
     */
    private HashMap yearMap = new HashMap();
    /**
     * Class id mapped to that class's temperature item as the server returned it.
     */
    private HashMap classMap = new HashMap();
    /**
     * Flags from the temperature reply that decide whether the parent and teacher count lines show
     * on each card.
     */
    private boolean parEnabled;
    private boolean teaEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appGlobals = AppGlobals.getInstance();
        appGlobals.pushActivity(this);

        setContentView(R.layout.models_temp_group_list);

        init();
    }

    /**
     * Order matters: the adapter must exist before initRecycle attaches it, and initIntent must
     * set date before the date bar and the first request read it.
     */
    private void init() {
        accountData = AccountManager.getInstance(this).getCurrentUser();
        AppLog.debug(tag, "accountData = " + accountData);
        inflater = LayoutInflater.from(this);
        adapter = new GroupAdapter(this);
        initNav();
        initIntent();
        initModelDate();
        initRecycle();
        initEvent();
        getNewList();
    }

    private void initIntent() {
        Intent intent = this.getIntent();
        // Replaces the default date with the one the caller passed.
        this.date = intent.getStringExtra("nowDate");
    }


    private void initNav() {
        navigationBar = NavigationBar.newInstance();
        ImageView navBackImg = NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null,
                Color.WHITE, this::onNavBackClick);
        navigationBar.setLeftView(navBackImg);
        navigationBar.setTitle("全校體溫量測");
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Adds the bar the first time and replaces it when the container already holds a fragment,
        // e.g. after the activity is recreated. commitAllowingStateLoss lets the commit run even
        // after state was saved.
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, navigationBar);
            transaction.commitAllowingStateLoss();
        } else {
            transaction.replace(R.id.modeltopLayout, navigationBar);
            transaction.commitAllowingStateLoss();
        }
    }

    private void onNavBackClick(View v) {
        this.goBack();
    }

    private void initModelDate() {
        // The date bar is given this activity, and date picks come back through onDateChanged.
        Fragment fragment = new ModelDatebar(this, date);
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (fragmentManager.findFragmentById(R.id.modeldatebarLayout) == null) {
            transaction.add(R.id.modeldatebarLayout, fragment);
            transaction.commitAllowingStateLoss();
        } else {
            transaction.replace(R.id.modeldatebarLayout, fragment);
            transaction.commitAllowingStateLoss();
        }
    }

    private void initRecycle() {
        clsLayout = findViewById(R.id.clsLayout);
        clsText = findViewById(R.id.clsText);
        noDataText = findViewById(R.id.nodata);

        recyclerView = findViewById(R.id.listRecycle);
        countText = findViewById(R.id.countText);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
    }

    private void initEvent() {
        countText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the reply list for the whole school, for the current date: classid is
                // empty and isSch is true.
                Intent intent = new Intent(TempGroupListActivity.this, TempReplyListActivity.class);

                intent.putExtra("nowDate", date);
                intent.putExtra("classid", "");
                intent.putExtra("isSch", true);
                startActivity(intent);
            }
        });
    }


    @Override
    public void onSuccess2(String ApiName, String returnCode, JSONObject extra, JSONArray para) throws JSONException {
        AppLog.debug(tag, "ApiName = " + ApiName + " returnCode = " + returnCode + " para = " + para + " extra = " + extra);

        // The two requests are chained: "getTemperature" is only sent after "getHomeBook"
        // succeeds, so the counts belong to the list just loaded.
        switch (ApiName) {
            case "getHomeBook":
                yearList = para;

                navigationBar.setTitle("全校體溫量測");
                // A fresh group list always starts at grade level, also after a date change.
                level = "year";
                clsText.setText("全校");
                updateRecycle(yearList);

                getTemp();
                break;
            case "getTemperature":
                onResultGetTemp(para, extra);

                break;
        }
    }

    private void onResultGetTemp(JSONArray para, JSONObject extra) throws JSONException {
        // optBoolean gives false when a key is missing, which hides that count line.
        teaEnabled = extra.optBoolean("clm2_temp_tea_enable");
        parEnabled = extra.optBoolean("clm2_temp_par_enable");

        int hot_count = extra.optInt("temperature_hot_count");
        String hot_str = String.format("%d位發燒", hot_count);
        countText.setText(hot_str);

        // The fever link is hidden at zero, so no "0位發燒" button appears.
        if (hot_count == 0) {
            countText.setVisibility(View.GONE);
        } else {
            countText.setVisibility(View.VISIBLE);
        }

        // New maps on each reply, so counts from an earlier date or reload are not summed again.
        yearMap = new HashMap();
        classMap = new HashMap();
        for (int i = 0; i < para.length(); i++) {
            JSONObject item = para.getJSONObject(i);
            String classId = item.optString("classid");
            // Every item is stored by class id, one with an empty id included, before the grade
            // grouping below skips it.
            classMap.put(classId, item);
            // An item with no class id has no grade key, so it adds to no grade.
            if (classId.isEmpty()) {
                continue;
            }
            // the first character of the class id is the grade; sum counts per grade
            String yearId = classId.substring(0, 1);
            // Example: items "101" (tea 20, par 15) and "102" (tea 18, par 10) both fall under key
            // "1". The first is copied and the second adds to it, giving tea 38 and par 25.
            if (yearMap.containsKey(yearId)) {
                JSONObject yearItem = (JSONObject) yearMap.get(yearId);

                yearItem.put("temperature_tea_count", yearItem.optInt("temperature_tea_count") + item.optInt("temperature_tea_count"));
                yearItem.put("temperature_par_count", yearItem.optInt("temperature_par_count") + item.optInt("temperature_par_count"));
                yearMap.put(yearId, yearItem);
            } else {
                // A copy, so adding later classes does not change the entry held in classMap.
                // Fields other than the two counts keep the first class's values.
                JSONObject yearItem = new JSONObject(item.toString());
                yearItem.put("year", yearId);
                yearMap.put(yearId, yearItem);
            }
        }
        // Rows are already bound; this rebinds them so they pick up the new maps and flags.
        adapter.notifyDataSetChanged();
    }


    protected void getNewList() {
        JSONObject api2Data = new JSONObject();
        try {
            // Sent under the request name "getHomeBook", the key that onSuccess2 and onFailure
            // switch on.
            api2Data.put("method", "getGroupList");
            api2Data.put("date", date);

            new ApiRequest3(this).request(
                    "getHomeBook",
                    appGlobals.getTargetUrlBase(),
                    "web-clm2/service/oauth_data/hmbook/select",
                    api2Data,
                    appGlobals.getAccessToken()
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void getTemp() {
        JSONObject api2Data = new JSONObject();
        try {
            api2Data.put("date", date);
            // The request name "getTemperature" routes the reply to onResultGetTemp.
            api2Data.put("multiple", "1");

            new ApiRequest3(this).request(
                    "getTemperature",
                    appGlobals.getTargetUrlBase(),
                    "web-clm2/service/oauth_data/hmbook_temperature/select",
                    api2Data,
                    appGlobals.getAccessToken()
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onResult(JSONObject jsonObject, String s) {

    }

    @Override
    public void onResultArray(JSONArray jsonArray, String s, JSONObject jsonObject) {
        AppLog.debug(tag, "ApiName = " + s + " para = " + jsonArray);
    }

    @Override
    public void onFailure(String ApiName, String returnCode, JSONObject para) {
        AppLog.debug(tag, "ApiName = " + ApiName + " returnCode = " + returnCode + " para = " + para);

        try {
            String errorMessage;
            if (para.has("message")) {
                errorMessage = para.getString("message");
            } else {
                errorMessage = getString(R.string.unkoown_error);
            }
            // Keeps the text after the first colon, so "E01:Timeout" becomes "Timeout". With no
            // colon, indexOf gives -1 and the whole message stays.
            errorMessage = errorMessage.substring(errorMessage.indexOf(":") + 1);
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(errorMessage)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only a failed group list calls goBack when the dialog is confirmed;
                            // a failed temperature request just shows the dialog.
                            switch (ApiName) {
                                case "getHomeBook":
                                    goBack();
                                    break;
                            }
                        }
                    }).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private void updateRecycle(JSONArray yearList) throws JSONException {
        // A new list on each call; groupList is what getItemCount and onBindViewHolder read.
        groupList = new ArrayList();
        for (int i = 0; i < yearList.length(); i++) {
            JSONObject item = yearList.getJSONObject(i);
            groupList.add(item);
        }
        // An empty array shows the no-data text instead of rows.
        if (groupList.size() < 1) {
            noDataText.setVisibility(View.VISIBLE);
        } else {
            noDataText.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Takes a grade row, which carries its classes in "cls" plus "year" and "yearname", and
     * redraws the list with those classes.
     */
    private void updateList(JSONObject response) {
        try {
            JSONArray clsList = response.getJSONArray("cls");
            yearId = response.optString("year");
            String yearName = response.getString("yearname");
            navigationBar.setTitle(yearName + "體溫量測");

            clsText.setText(yearName);

            // level switches before the redraw, so back navigation returns to the grades.
            level = "cls";
            updateRecycle(clsList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Binds rows from groupList, grades or classes alike, and reads their counts from the
     * activity's yearMap or classMap.
     */
    class GroupAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private final Context context;

        public GroupAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return groupList.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Each row's "type" decides which name fields and which count map it uses.
            JSONObject item = (JSONObject) groupList.get(position);
            GroupViewHolder groupViewHolder = (GroupViewHolder) holder;
            String type = item.optString("type");
            int stdcount = item.optInt("stdcount");

            JSONObject counts = new JSONObject();

            if (type.equals("year")) {
                String showName = item.optString("yearname");
                groupViewHolder.title.setText(showName);
                String showKey = item.optString("year");
                // A row with no temperature data shows zero counts, since optInt on the empty
                // object gives 0.
                if (yearMap.containsKey(showKey)) {
                    counts = (JSONObject) yearMap.get(showKey);
                } else {
                    counts = new JSONObject();
                }
            } else if (type.equals("cls")) {
                String showName = item.optString("classname");
                String showKey = item.optString("classid");

                groupViewHolder.title.setText(showName);
                if (classMap.containsKey(showKey)) {
                    counts = (JSONObject) classMap.get(showKey);
                } else {
                    counts = new JSONObject();
                }
            }
            // Example: a tea count of 12 and stdcount 30 give "導師量測(12/30)". A grade row puts its
            // summed count against its own stdcount.
            groupViewHolder.teaCountText.setText(String.format("導師量測(%d/%d)", counts.optInt("temperature_tea_count"), stdcount));
            groupViewHolder.parCountText.setText(String.format("家長量測(%d/%d)", counts.optInt("temperature_par_count"), stdcount));
            // Visibility is set on every bind because rows are recycled and may still carry
            // another row's state.
            if (parEnabled) {
                groupViewHolder.parCountText.setVisibility(View.VISIBLE);
            } else {
                groupViewHolder.parCountText.setVisibility(View.GONE);
            }
            if (teaEnabled) {
                groupViewHolder.teaCountText.setVisibility(View.VISIBLE);
            } else {
                groupViewHolder.teaCountText.setVisibility(View.GONE);
            }

            groupViewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A grade card drills down within this screen; any other card opens the reply
                    // list for its class.
                    if (type.equals("year")) {
                        updateList(item);
                    } else {
                        Intent intent = new Intent(TempGroupListActivity.this, TempReplyListActivity.class);

                        intent.putExtra("nowDate", date);
                        intent.putExtra("classid", item.optString("classid"));
                        // Request code 1003 is matched in onActivityResult to reload the counts on
                        // return.
                        startActivityForResult(intent, 1003);
                    }
                }
            });
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            View view = inflater.inflate(R.layout.models_temp_group_list_item, viewGroup, false);
            GroupViewHolder viewHolder = new GroupViewHolder(view);

            return viewHolder;
        }

        class GroupViewHolder extends RecyclerView.ViewHolder {

            AlleTextView title;
            AlleTextView teaCountText;
            AlleTextView parCountText;
            CardView cardView;

            GroupViewHolder(@NonNull View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.titleText);
                parCountText = itemView.findViewById(R.id.parCountText);
                teaCountText = itemView.findViewById(R.id.teaCountText);
                cardView = itemView.findViewById(R.id.cardview);
            }
        }
    }

    /**
     * Steps back one level: from classes to the stored grade list, and from grades out of the
     * screen. While level is still empty, it does nothing.
     */
    public void goBack() {
        if (level.equals("year")) {
            this.finish();
        } else if (level.equals("cls")) {
            // Restores the whole-school title and label, then redraws from yearList without a new
            // request.
            navigationBar.setTitle("全校體溫量測");
            level = "year";
            clsText.setText("全校");
            try {
                updateRecycle(yearList);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first event of a press is handled, so a held key does not step back twice.
        // Returning true stops the default finish.
        if (((keyCode == KeyEvent.KEYCODE_BACK)) && event.getRepeatCount() == 0) {
            goBack();
            return true;
        } else {

            return super.onKeyDown(keyCode, event);
        }
    }


    @Override
    public void onDateChanged(String selectDate) {
        date = selectDate;
        // Hidden until the new temperature reply sets it again; getNewList then reloads both lists
        // for the new date.
        countText.setVisibility(View.GONE);
        this.getNewList();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the class reply list started with 1003 leads here. The counts are reloaded and the
        // group list is kept.
        if (requestCode == 1003) {
            this.getTemp();
        }
    }
}
