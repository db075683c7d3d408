/*
 * Shows the bid records for one commodity and lets the user close its bidding. Two JSON extras
 * from the launching Intent, "data" for the activity and "object" for the commodity, are parsed
 * first. The commodity's activity_uuid and uuid then key both requests, which go through
 * ApiRequest3 to the exch select and exch update endpoints. Replies come back in onSuccess2 or
 * onFailure, told apart by the name passed as the first argument of request, and each reply
 * dismisses the one shared progress dialog. The inner adapter turns each returned record into a
 * row, looking up the bidder through StudentRepository and TeacherClassStore.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiRequest3;
import app.core.AppGlobals;
import app.core.AppLog;
import app.listener.ApiCallback;

import base.BaseActivity;

import app.date.DateTools;

import app.core2.AccountManager;
import app.core2.StudentRepository;
import app.core2.TeacherClassStore;

import user.ClassInfo;
import user.StudentInfo;
import user.UserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class IpointBidListActivity extends IpointBaseActivity implements ApiCallback {

    /**
     * Simple class name used as the log tag: the text after the last '.', so
     * a.b.IpointBidListActivity gives "IpointBidListActivity".
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    private AppGlobals session;
    private UserInfo userInfo;
    private JSONObject intentData;
    private JSONObject commodityObject;
    private ProgressDialog progressDialog;

    private RecyclerView recyclerView;
    private BidRecordAdapter adapter;
    private AlleTextView noDataView;
    private LinearLayout endBidButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipoint_bid_list);
        AppGlobals.getInstance().pushActivity(this);

        setupContent();
    }

    @Override
    protected void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, -1, this::onNavigationClick));
        // The title is the "activity_name" of the data extra; optString gives an empty title when
        // the key is absent.
        navigationBar.setTitle(intentData.optString("activity_name"));

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment existingFragment = fragmentManager.findFragmentById(R.id.modeltopLayout);
        // Adds the bar when the container is empty and replaces whatever fragment is there
        // otherwise, so repeated calls still leave a single navigation bar.
        if (existingFragment == null) {
            transaction.add(R.id.modeltopLayout, navigationBar);
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, navigationBar);
            transaction.commit();
        }
    }

    /**
     * The order matters: the extras must be parsed before the status check and loadBidRecords read
     * commodityObject, and the views must be found before the button is styled or given a
     * listener.
     */
    private void setupContent() {
        session = AppGlobals.getInstance();
        userInfo = AccountManager.getInstance(this).getCurrentUser();
        progressDialog = new ProgressDialog(this);

        parseIntentData();
        findViews();
        setupListeners();

        // Status "1" marks a commodity whose bidding has ended: the button's first child, cast to
        // AlleTextView, is greyed and relabelled "已結標" (bid closed), and the click listener sends
        // nothing for it.
        if ("1".equals(commodityObject.optString("status"))) {
            endBidButton.getChildAt(0).setBackgroundColor(Color.GRAY);
            ((AlleTextView) endBidButton.getChildAt(0)).setText("已結標");
        }

        // The adapter starts with an empty list so the RecyclerView can be attached before the
        // list reply arrives; setItems swaps in the records later.
        adapter = new BidRecordAdapter(this, new ArrayList());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        loadBidRecords(commodityObject);
    }

    /**
     * A blank or missing extra becomes an empty JSONObject, so the later optString reads on it
     * return empty strings instead of throwing.
     */
    private void parseIntentData() {
        Intent intent = getIntent();
        String dataJson = intent.getStringExtra("data");
        String commodityJson = intent.getStringExtra("object");

        try {
            if (StringUtil.isBlank(dataJson)) {
                intentData = new JSONObject();
            } else {
                intentData = new JSONObject(dataJson);
            }
            if (StringUtil.isBlank(commodityJson)) {
                commodityObject = new JSONObject();
            } else {
                commodityObject = new JSONObject(commodityJson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void findViews() {
        recyclerView = findViewById(R.id.recyclerView);
        noDataView = findViewById(R.id.noData);
        endBidButton = findViewById(R.id.btn_endBid);
    }

    private void setupListeners() {
        endBidButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The status is checked again on each click, so taps on an ended commodity send no
                // request.
                if (!"1".equals(commodityObject.optString("status"))) {
                    requestEndBid();
                }
            }
        });
    }

    /**
     * Posts method "endBid" with the activity and commodity uuids; the first request argument is
     * the name onSuccess2 switches on. The dialog shown here is dismissed in onSuccess2 or
     * onFailure.
     */
    private void requestEndBid() {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        try {
            JSONObject postData = new JSONObject();
            postData.put("method", "endBid");
            postData.put("activity_uuid", commodityObject.optString("activity_uuid"));
            postData.put("commodity_uuid", commodityObject.optString("uuid"));

            ApiRequest3 apiRequest = new ApiRequest3(this);
            apiRequest.request("endBid", session.getTargetUrlBase(), "web-ipoint/service/oauth_data/exch/update", postData, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same request shape as requestEndBid, but to the select endpoint with method and name
     * "getBidRecordList".
     */
    private void loadBidRecords(JSONObject commodity) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        try {
            JSONObject postData = new JSONObject();
            postData.put("method", "getBidRecordList");
            postData.put("activity_uuid", commodity.optString("activity_uuid"));
            postData.put("commodity_uuid", commodity.optString("uuid"));

            ApiRequest3 apiRequest = new ApiRequest3(this);
            apiRequest.request("getBidRecordList", session.getTargetUrlBase(), "web-ipoint/service/oauth_data/exch/select", postData, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void goBack() {
        finish();
    }

    @Override
    public void onSuccess2(String ApiName, String returnCode, JSONObject extra, JSONArray para) {
        AppLog.debug(logTag, "ApiName = " + ApiName + " returnCode = " + returnCode + " para = " + para + " extra = " + extra);
        progressDialog.dismiss();

        switch (ApiName) {
            case "getBidRecordList":
                // A non-empty array fills the list and hides the no-data view, and an empty one
                // does the reverse; for example three objects in para give three rows. An element
                // that is not an object is added as null, and the catch in onBindViewHolder then
                // leaves that row blank.
                if (para.length() > 0) {
                    recyclerView.setVisibility(View.VISIBLE);
                    noDataView.setVisibility(View.GONE);

                    List<JSONObject> records = new ArrayList();
                    for (int i = 0; i < para.length(); i++) {
                        records.add(para.optJSONObject(i));
                    }
                    adapter.setItems(records);
                } else {
                    recyclerView.setVisibility(View.GONE);
                    noDataView.setVisibility(View.VISIBLE);
                }
                break;
            case "endBid":
                // isNull is also true when "msg" is absent, so a reply without a message closes
                // the screen, while a reply with one shows it as a toast and keeps the screen
                // open.
                if (!extra.isNull("msg")) {
                    Toast.makeText(this, extra.optString("msg"), Toast.LENGTH_SHORT).show();
                } else {
                    finish();
                }
                break;
        }
    }

    @Override
    public void onFailure(String ApiName, String returnCode, JSONObject extra) {
        AppLog.debug(logTag, "ApiName = " + ApiName + " returnCode = " + returnCode + " para = " + extra);
        progressDialog.dismiss();
        Objects.requireNonNull(ApiName);
    }

    private void onNavigationClick(View sender) {
        goBack();
    }

    /**
     * Rows are held as raw JSONObjects in an untyped List, one per bid record, in the order the
     * server returned them.
     */
    public class BidRecordAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private List items;

        public BidRecordAdapter(Context context, List items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_ipoint_bid_new, parent, false);
            return new BidViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The three views are cleared first because a recycled holder still shows the previous
            // row's text, and the catch below can stop before all three are set.
            JSONObject item = (JSONObject) items.get(position);
            BidViewHolder bidHolder = (BidViewHolder) holder;
            bidHolder.nameView.setText("");
            bidHolder.pointView.setText("");
            bidHolder.dateView.setText("");

            try {
                String dateStr = item.optString("exchange_date");
                String idno = item.optString("exchange_idno");
                // optInt yields 0 when bid_point is missing or not numeric, so such a row shows a
                // point of 0.
                int bidPoint = item.optInt("bid_point");

                StudentRepository store = StudentRepository.getInstance(IpointBidListActivity.this);
                StudentInfo stdnInfo = store.getStudent(idno);
                String classNo = stdnInfo.getClassNo();
                String schoolYear = stdnInfo.getYear();
                String seatNo = stdnInfo.getSeatNo();
                String stdnIdno = stdnInfo.getIdno();

                // The class key is the school year followed by the class number, for example year
                // "112" and class "301" give "112301".
                String sClassNo = schoolYear.concat(classNo);
                TeacherClassStore tcStore = TeacherClassStore.getInstance(IpointBidListActivity.this);
                ClassInfo classInfo = tcStore.findByClassId(sClassNo);

                // the ID number is shown with its second character masked
                if (classInfo != null) {
                    // With a known class the row reads "<class name> <seat>號" followed directly by
                    // the masked ID, for example ID "ABCDE" becomes "AOCDE".
                    String stdNo = String.format("%s %s號", classInfo.getClassName(), seatNo);
                    // substring throws when the ID is shorter than two characters; the catch below
                    // then skips the rest of this row.
                    bidHolder.nameView.setText(stdNo + stdnIdno.substring(0, 1) + 'O' + stdnIdno.substring(2));
                } else {
                    // Without a class match the row falls back to "<year>年<class>班 <seat>號 <masked
                    // ID>", built from the raw student fields.
                    bidHolder.nameView.setText(String.format("%s年%s班 %s號 %s", schoolYear, classNo, seatNo,
                            stdnIdno.substring(0, 1) + 'O' + stdnIdno.substring(2)));
                }
                bidHolder.pointView.setText(String.valueOf(bidPoint));
                // The first 12 characters of exchange_date are formatted. A shorter string throws,
                // and the catch leaves the date view empty, while the name and point are
                // already set.
                bidHolder.dateView.setText(DateTools.formatDateString(dateStr.substring(0, 12)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Replaces the list reference outright and redraws every row, so the caller's list becomes
         * the adapter's backing list.
         */
        public void setItems(List items) {
            this.items = items;
            notifyDataSetChanged();
        }

        /**
         * Holds the three text views found once when a row is inflated, so binding doesn't search
         * the view tree again.
         */
        class BidViewHolder extends RecyclerView.ViewHolder {
            AlleTextView pointView;
            AlleTextView nameView;
            AlleTextView dateView;

            BidViewHolder(View itemView) {
                super(itemView);
                pointView = itemView.findViewById(R.id.tv_point);
                nameView = itemView.findViewById(R.id.tv_name);
                dateView = itemView.findViewById(R.id.tv_date);
            }
        }
    }
}
