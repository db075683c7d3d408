/*
 * Shows a class's homework as a list grouped under date headers, with a filter in the top bar
 * whose choices depend on the user type. A filter index reaches onFilterChanged, which maps it to
 * a request method and type. requestList posts that through LeaveDayAdapter with this activity
 * passed in, and onResultArray stores the returned array in dataArray and calls renderList.
 * renderList inserts a header object before each new assign_date and hands the flat array to
 * HwkAdapter, which binds both headers and homework rows through one holder type. The first render
 * that scrolls goes to the intent's "id" item, or to today's header when that id is 0.
 */
package tw.com.gartavan.app.scss12.schapp.models.comm_book;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core2.AccountManager;

import api.LeaveDayAdapter;

import base.BaseActivity;

import callback.ChatMessageHandler;

import app.core.AppGlobals;
import app.core.AppLog;

import app.date.DateTools;

import java.util.ArrayList;
import java.util.List;

import app.listener.UploadResultListener;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.models.comm_book.top_bar.TopBarFragment;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import user.UserInfo;

import dialog.CameraEditDialog;

public class CommHwkListActivity extends BaseActivity implements UploadResultListener, ChatMessageHandler {
    /**
     * Simple class name used as the log tag: everything after the last dot, so
     * a.b.CommHwkListActivity gives CommHwkListActivity.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".")+1);

    private AppGlobals session;                     // 系統共用參數 Singleton
    private UserInfo dataManager;

    private ProgressDialog progressDialog;
    private LayoutInflater inflater;
    private CardView addCard;
    private RecyclerView recyclerView;
    private HwkAdapter adapter;
    private TopBarFragment topBar;
    /**
     * Homework id from the launching intent. 0 means none, and in that case the first render
     * scrolls to today's date header instead.
     */
    private int targetId = 0;
    /**
     * Stays true until a render actually scrolls, then becomes false. Later reloads from onRestart
     * or a filter change therefore keep the user's scroll position.
     */
    private boolean scrollPending = true;

    /**
     * Holds the last array returned by one of the four homework methods, in server order.
     * renderList starts a header whenever the date differs from the previous item's, so a date
     * that recurs after a different one gets a second header.
     */
    private JSONArray dataArray = new JSONArray();
    /** The chosen filter's index, read again when the user comes back from a homework. */
    private int filterIndex;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comm_hwk_list);

        AppGlobals.getInstance().pushActivity(this);

        initialize();
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        // back from handing in or adding a homework: its list and counts are read again
        onFilterChanged("", filterIndex);
    }

    @Override
    public void onFilterChanged(String funcType, int percent) {
        filterIndex = percent;
        switch (percent) {
            case 0:
                requestList("getClsHomework", "assign");
                break;
            case 1:
                requestList("getClsHomework", "all");
                break;
            case 2:
                requestList("getUnfinishedHomework", null);
                break;
            case 3:
                requestList("getFinishedHomework", null);
                break;
            case 4:
                requestList("getOutDateHomework", null);
                break;
        }

    }

    @Override
    public void onResultArray(JSONArray para, String apiName, JSONObject extra) {
        AppLog.debug(tag, "ApiName = " + apiName + ", para = " + para + ", extra = " + extra);

        // Dismissed before the switch, so the dialog closes for every apiName, including ones not
        // handled below.
        progressDialog.dismiss();
        switch (apiName) {
            case "getClsHomework":
            case "getUnfinishedHomework":
            case "getFinishedHomework":
            case "getOutDateHomework":
                // Replaces rather than appends, so each filter response rebuilds the whole list.
                dataArray = para;
                renderList();
                break;
        }

    }

    @Override
    public void onResult(JSONObject response, String apiName) {
        // Single-object responses only close the progress dialog; an exception from dismiss is
        // printed and not rethrown.
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfirmClick() {
    }

    @Override
    public void closePage() {
        finish();
    }

    private void initialize() {
        session = AppGlobals.getInstance();                     // 取出系統共用參數 Singleton
        dataManager = AccountManager.getInstance(this).getCurrentUser();   // 初始化 DataManager

        progressDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);

        // Order matters here. targetId must be set before any render, and findViews must run
        // before setupAddButton and the visibility switch below touch addCard.
        readIntentId();
        findViews();
        setupAddButton();
        setupTopBar();

        // Only user type "sch" sees the add card; every other type, including "par", has it
        // hidden.
        if(CameraEditDialog.getUserType(this).equals("sch")) {
            addCard.setVisibility(View.VISIBLE);
        }else {
            addCard.setVisibility(View.GONE);
        }

        adapter = new HwkAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    private void setupAddButton() {
        addCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(CommHwkListActivity.this, CommHwkAddActivity.class));
            }
        });
    }

    private void setupTopBar() {
        try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            // Checks whether the container already holds a fragment, such as one restored by the
            // fragment manager, and adds or replaces it so only one top bar sits there.
            Fragment currentFragment = fm.findFragmentById(R.id.modeltopLayout);

            topBar = new TopBarFragment(this);
            if (currentFragment == null) {
                transaction.add(R.id.modeltopLayout, topBar);
                // commitAllowingStateLoss lets the transaction run even after the activity's state
                // has been saved; the change is simply lost if that state is later restored.
                transaction.commitAllowingStateLoss();
            } else {
                transaction.replace(R.id.modeltopLayout, topBar);
                transaction.commitAllowingStateLoss();
            }
            topBar.setLeftIcon(R.drawable.icon_chevron_left)
                    .setTitle("作業")
                    .setFilterItems(buildFilterItems(), (CameraEditDialog.getUserType(this).equals("sch") ? 0 : 2));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 宣告各項 View
    private void findViews() {
        addCard = (CardView) findViewById(R.id.card_add);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    }

    private void readIntentId() {
        targetId = getIntent().getIntExtra("id", 0);
    }

    /**
     * Each entry is a JSON object with a display name and the index that onFilterChanged switches
     * on. The two sets never overlap: 0 and 1 for "sch", 2 to 4 for the rest.
     */
    private List buildFilterItems() {
        List list = new ArrayList();
        try {
            if(CameraEditDialog.getUserType(this).equals("sch")) {
                JSONObject item = new JSONObject();
                item.put("name" , "待批閱");
                item.put("index" , 0);
                list.add(item);

                item = new JSONObject();
                item.put("name" , "全部");
                item.put("index" , 1);
                list.add(item);

            }else {
                JSONObject item = new JSONObject();
                item.put("name" , "未完成");
                item.put("index" , 2);
                list.add(item);

                item = new JSONObject();
                item.put("name" , "已完成");
                item.put("index" , 3);
                list.add(item);

                item = new JSONObject();
                item.put("name" , "逾期");
                item.put("index" , 4);
                list.add(item);

            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    private void requestList(String method , String type) {
        JSONObject para = new JSONObject();

        try {
            para.put("method", method);
            // For indices 2 to 4 the type is null, and JSONObject.put with a null value leaves no
            // "type" key, so those methods are sent without one.
            para.put("type" , type);
            // Parent users add the selected student's id. getStdIndex is parsed as an int; if that
            // or any put throws, the catch only prints it and the request still goes out without
            // std_idno.
            if(CameraEditDialog.getUserType(this).equals("par")) {
                para.put("std_idno",CameraEditDialog.getStdIdno(this , Integer.parseInt(CameraEditDialog.getStdIndex(this))));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Shown before the request and dismissed in onResult or onResultArray.
        progressDialog.show();
        LeaveDayAdapter httpGet = new LeaveDayAdapter(this);
        httpGet.getHomework(method, session.getTargetUrlBase(), para, session.getAccessToken());
    }

    /**
     * Example: items A(d1, id 5), B(d1, id 7), C(d2, id 9) become [header d1, A, B, header d2, C]
     * at positions 0 to 4. With targetId 7, scrollTo is 2; with targetId 0 and d2 equal to today,
     * scrollTo is 3, the header's position.
     */
    private void renderList() {
        JSONArray displayArray = new JSONArray();

        int scrollTo = 0;

        String lastDate = "";
        for(int i = 0; i < dataArray.length(); i++) {
            try {
                JSONObject item = dataArray.optJSONObject(i);
                int id = item.optInt("id");
                String date = item.optString("assign_date");

                if (!date.equals(lastDate)) {
                    JSONObject headerObj = new JSONObject();
                    headerObj.put("header", true);
                    headerObj.put("assign_date", date);
                    displayArray.put(headerObj);
                    lastDate = date;

                    // Today's header only counts when no target id was given. With a nonzero
                    // targetId only an item match sets scrollTo, and the last match wins.
                    if (targetId == 0) {
                        final String currentDate = DateTools.currentTimestamp(8);
                        if (date.equals(currentDate)) {
                            scrollTo = (displayArray.length() - 1);
                        }
                    }
                }

                displayArray.put(item);

                if(targetId == id) {
                    scrollTo = (displayArray.length() - 1);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        adapter.setItems(displayArray);  // 執行 Adapter 重整
        if(scrollPending) {
            // 滾動至指定位置
            if(displayArray.length() > scrollTo) {
                recyclerView.scrollToPosition(scrollTo);
                // This branch only runs when scrollPending is true, so the flip always sets it to
                // false.
                scrollPending = !scrollPending;
            }
        }

    }

    /**
     * Works on a flat list of header and homework JSON objects. Every position uses the same
     * layout and holder, and onBindViewHolder decides what each row shows.
     */
    public class HwkAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private JSONArray items = new JSONArray();
        private final LayoutInflater inflater;

        public HwkAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Keeps a reference to the passed array rather than copying it here, then redraws every
         * row.
         */
        public void setItems(JSONArray listItems) {
            items = listItems;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.length();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.item_header, parent, false);
            return new HwkHeaderHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            HwkHeaderHolder hwkHeaderHolder = (HwkHeaderHolder) holder;
            try {
                JSONObject item = items.optJSONObject(position);
                String date = item.optString("assign_date");

                // Holders are recycled, so the previous row's inflated view must be removed first,
                // or rows would accumulate inside one holder.
                hwkHeaderHolder.contentLayout.removeAllViews();

                if (item.optBoolean("header")) {
                    hwkHeaderHolder.headerText.setVisibility(View.VISIBLE);
                    hwkHeaderHolder.headerText.setText(DateTools.formatDate(date, "MM月dd日 星期E"));
                } else {
                    hwkHeaderHolder.headerText.setVisibility(View.GONE);
                    View view = inflater.inflate(R.layout.item_hwk2 , hwkHeaderHolder.contentLayout , false);
                    // Whatever view bindHwkView returns is the one added, so it may replace the
                    // inflated view.
                    view = CameraEditDialog.bindHwkView(CommHwkListActivity.this , view , item);
                    hwkHeaderHolder.contentLayout.addView(view);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        class HwkHeaderHolder extends RecyclerView.ViewHolder {
            LinearLayout layout, contentLayout;
            AlleTextView headerText;


            HwkHeaderHolder(View itemView) {
                super(itemView);
                layout = (LinearLayout) itemView.findViewById(R.id.layout);
                contentLayout = (LinearLayout) itemView.findViewById(R.id.linear_content);
                headerText = (AlleTextView) itemView.findViewById(R.id.tv_header);
            }
        }

    }
}
