/*
 * Shows the point history of one activity, with five filter cards (all, plus, less, trans, used)
 * above a RecyclerView. onCreate parses the activity JSON from the intent, builds the views and
 * navigation bar, then sends a record request and an exchange-list request through IpointApi, with
 * this activity as the UploadResultListener. Array results come back in onResultArray, keyed by
 * API name. That method sorts the rows into the filter lists, writes point totals into the card
 * labels and fills RecordAdapter through showRecords; error results go to onResult, which shows a
 * dialog. One ProgressDialog is shown before each request and dismissed in each callback, and card
 * taps are ignored while it is showing.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.IpointApi;

import app.core.AppGlobals;
import app.core.AppLog;

import app.core2.AccountManager;

import app.date.DateTools;

import app.listener.UploadResultListener;

import base.BaseActivity;

import user.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.models.ipoint_new.IpointRecordDetailActivity;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.models.ipoint_new.IpointCommon;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class IpointRecordActivity extends BaseActivity implements UploadResultListener {
    // <editor-fold desc="參數">
    private final String simpleName = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    private AppGlobals session;

    private UserInfo userInfo;

    private ProgressDialog progressDialog;

    private LayoutInflater inflater;

    private RecordAdapter adapter;

    /**
     * Row lists of JSONObject, one per filter card. They start empty, so showRecords before any
     * response shows the no-data text. onResultArray swaps in new lists only when a response is
     * non-empty. allRecords holds the same objects as plusRecords and lessRecords, so a "color"
     * put on a row is seen through both lists.
     */
    private List allRecords = new ArrayList(), plusRecords = new ArrayList(), lessRecords = new ArrayList(), transRecords = new ArrayList(), usedRecords = new ArrayList();

    private LinearLayout activityLayout;

    private AlleTextView recordAllText, plusText, lessText, transText, usedText, noDataText;

    private CardView recordAllCard, plusCard, lessCard, transCard, usedCard;

    private RecyclerView recordList;

    /**
     * Set by parseIntentData; an empty object when the "data" extra is blank. Its "uuid" is sent
     * as activity_uuid in both requests, and the whole object is passed on to the detail screen.
     */
    private JSONObject activityData;
    // </editor-fold>

    // <editor-fold desc="系統使用">
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipoint_record);
        // 將此 activity 註冊到 AppGlobals
        session = AppGlobals.getInstance();
        session.pushActivity(this);
        initView();
    }

    public void close() {
        finish();
    }
    // </editor-fold>

    // <editor-fold desc="基本程序">
    private void initView() {
        session = AppGlobals.getInstance();
        userInfo = AccountManager.getInstance(this).getCurrentUser();
        progressDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);

        // Order matters here: activityData must be parsed before showActivityTitle and the two
        // loads read it, and findViews must run before bindCardClicks attaches listeners to the
        // cards.
        parseIntentData();
        findViews();
        bindCardClicks();
        setupNavigationBar();

        IpointCommon.showActivityTitle(this, activityLayout, "record", activityData.optString("activity_name"));

        // The adapter starts with an empty list, so the RecyclerView shows no rows until
        // showRecords hands it a filter list.
        adapter = new RecordAdapter(this, new ArrayList());
        recordList.setLayoutManager(new LinearLayoutManager(this));
        recordList.setAdapter(adapter);

        // The idno comes from IpointCommon.currentUser, falling back to the logged-in user's idno
        // when that key is absent. Both requests go out at once, and whichever callback arrives
        // first dismisses the shared dialog.
        loadRecords(IpointCommon.currentUser.optString("idno", userInfo.getIdno()));
        loadPersonalList();
    }

    private void parseIntentData() {
        // The intent extra "data" holds the activity as a JSON string; a blank or missing extra
        // gives an empty object, so the optString reads elsewhere return empty strings.
        String jsonData = getIntent().getStringExtra("data");
        try {
            if (StringUtil.isBlank(jsonData)) {
                activityData = new JSONObject();
            } else {
                activityData = new JSONObject(jsonData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void findViews() {
        activityLayout = (LinearLayout) findViewById(R.id.linear_activity);
        recordAllCard = (CardView) findViewById(R.id.card_record_all);
        recordAllText = (AlleTextView) findViewById(R.id.tv_record_all);
        plusCard = (CardView) findViewById(R.id.card_record_plus);
        plusText = (AlleTextView) findViewById(R.id.tv_record_plus);
        lessCard = (CardView) findViewById(R.id.card_record_less);
        lessText = (AlleTextView) findViewById(R.id.tv_record_less);
        transCard = (CardView) findViewById(R.id.card_record_trans);
        transText = (AlleTextView) findViewById(R.id.tv_record_trans);
        usedCard = (CardView) findViewById(R.id.card_record_used);
        usedText = (AlleTextView) findViewById(R.id.tv_record_used);
        noDataText = (AlleTextView) findViewById(R.id.nodata);
        recordList = (RecyclerView) findViewById(R.id.recyclerView);
    }

    /**
     * One listener serves all five cards and maps each card id to a filter index, 0 to 4, that
     * matches the cases in showRecords. Taps that arrive while the progress dialog is showing are
     * dropped, so a filter is not switched mid-load.
     */
    private void bindCardClicks() {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!progressDialog.isShowing()) {
                    switch (v.getId()) {
                        case R.id.card_record_all:
                            showRecords(0);
                            break;
                        case R.id.card_record_plus:
                            showRecords(1);
                            break;
                        case R.id.card_record_less:
                            showRecords(2);
                            break;
                        case R.id.card_record_trans:
                            showRecords(3);
                            break;
                        case R.id.card_record_used:
                            showRecords(4);
                            break;
                    }
                }
            }
        };
        recordAllCard.setOnClickListener(onClickListener);
        plusCard.setOnClickListener(onClickListener);
        lessCard.setOnClickListener(onClickListener);
        transCard.setOnClickListener(onClickListener);
        usedCard.setOnClickListener(onClickListener);

    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, -1, view -> onBackClicked(view)));
        navigationBar.setTitle("IPoint-積點歷程");
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The bar is added the first time and replaced if the container already holds a fragment.
        // commitAllowingStateLoss keeps the commit from throwing when the activity state has
        // already been saved.
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, navigationBar);
            transaction.commitAllowingStateLoss();
        } else {
            transaction.replace(R.id.modeltopLayout, navigationBar);
            transaction.commitAllowingStateLoss();
        }
    }

    private void onBackClicked(View view) {
        close();
    }

    /**
     * The filter index is 0 all, 1 plus, 2 less, 3 trans, 4 used. It is also passed to the adapter
     * as its mode, and mode 4 switches rows to the exchange layout. Every card is first reset to a
     * transparent background, then only the chosen card is tinted.
     */
    private void showRecords(int filter) {
        // The no-data text starts visible and is hidden only when the chosen list has entries. The
        // adapter is emptied first, so an empty list shows no rows.
        noDataText.setVisibility(View.VISIBLE);
        adapter.setRecords(filter, new ArrayList());
        recordAllCard.setCardBackgroundColor(Color.parseColor("#00000000"));
        plusCard.setCardBackgroundColor(Color.parseColor("#00000000"));
        lessCard.setCardBackgroundColor(Color.parseColor("#00000000"));
        transCard.setCardBackgroundColor(Color.parseColor("#00000000"));
        usedCard.setCardBackgroundColor(Color.parseColor("#00000000"));
        switch (filter) {
            case 0:
                if (allRecords.size() != 0) {
                    adapter.setRecords(filter, allRecords);
                    noDataText.setVisibility(View.GONE);
                }
                recordAllCard.setCardBackgroundColor(Color.parseColor("#5a049ee2"));
                break;
            case 1:
                if (plusRecords.size() != 0) {
                    adapter.setRecords(filter, plusRecords);
                    noDataText.setVisibility(View.GONE);
                }
                plusCard.setCardBackgroundColor(Color.parseColor("#5af79800"));
                break;
            case 2:
                if (lessRecords.size() != 0) {
                    adapter.setRecords(filter, lessRecords);
                    noDataText.setVisibility(View.GONE);
                }
                lessCard.setCardBackgroundColor(Color.parseColor("#5aef2846"));
                break;
            case 3:
                if (transRecords.size() != 0) {
                    adapter.setRecords(filter, transRecords);
                    noDataText.setVisibility(View.GONE);
                }
                transCard.setCardBackgroundColor(Color.parseColor("#5a039a0f"));
                break;
            case 4:
                if (usedRecords.size() != 0) {
                    adapter.setRecords(filter, usedRecords);
                    noDataText.setVisibility(View.GONE);
                }
                usedCard.setCardBackgroundColor(Color.parseColor("#5aa247fd"));
                break;
        }
    }
    // </editor-fold>

    // <editor-fold desc="網路傳輸">
    private void loadRecords(String idno) {
        // Sends a getRecord request for this activity and person. The same name is passed as the
        // API name, so the response reaches the "getRecord" case of onResultArray.
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject jpara = new JSONObject();
            jpara.put("method", "getRecord");
            jpara.put("activity_uuid", activityData.optString("uuid"));
            jpara.put("permit_idno", idno);

            IpointApi ipointApi = new IpointApi(this);
            ipointApi.selectRecord("getRecord", session.getApiUrl(), jpara, userInfo.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a getPersonalList request keyed by exchange_idno, using the same idno fallback as
     * loadRecords. The response reaches the "getPersonalList" case of onResultArray.
     */
    private void loadPersonalList() {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject jpara = new JSONObject();
            jpara.put("method", "getPersonalList");
            jpara.put("activity_uuid", activityData.optString("uuid"));
            jpara.put("exchange_idno", IpointCommon.currentUser.optString("idno", userInfo.getIdno()));

            IpointApi ipointApi = new IpointApi(this);
            ipointApi.selectExch("getPersonalList", session.getApiUrl(), jpara, userInfo.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResult(JSONObject jsonObject, String apiName) {
        // The error callback shows the server's message, or a generic string when "message" is
        // absent, after cutting everything up to and including the first colon. For example,
        // "E01:Token expired" gives "Token expired"; with no colon, indexOf returns -1 and
        // substring(0) keeps the whole text.
        progressDialog.dismiss();
        try {
            String errorMessage = "";
            if (jsonObject.has("message")) {
                errorMessage = jsonObject.getString("message");
            } else {
                errorMessage = getString(R.string.unkoown_error);
            }
            errorMessage = errorMessage.substring(errorMessage.indexOf(":") + 1);

            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(errorMessage)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResultArray(JSONArray jsonArray, String apiName, JSONObject parseObj) throws JSONException {
        AppLog.debug(simpleName, "ApiName = " + apiName + " para = " + jsonArray + " extra = " + parseObj);
        progressDialog.dismiss();
        JSONObject jsonObject;
        // type stays 0, so each getRecord response shows the all list and highlights the all card.
        int type = 0;
        switch (apiName) {
            case "getRecord":
                // An empty array leaves the earlier lists and card labels as they were.
                if (jsonArray.length() > 0) {
                    allRecords = new ArrayList();
                    plusRecords = new ArrayList();
                    lessRecords = new ArrayList();
                    transRecords = new ArrayList();
                    int addPoint = 0, subPoint = 0;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jsonObject = jsonArray.optJSONObject(i);
                        int point = jsonObject.optInt("point");
                        // The sign of point picks the list. Rows with zero points join no list and
                        // are not counted. The color saved on the row is what the adapter later
                        // paints on the point card.
                        if (point > 0) {
                            jsonObject.put("color", IpointCommon.colors[0]);
                            addPoint += point;
                            allRecords.add(jsonObject);
                            plusRecords.add(jsonObject);
                        } else if (point < 0) {
                            jsonObject.put("color", IpointCommon.colors[1]);
                            subPoint += point;
                            allRecords.add(jsonObject);
                            lessRecords.add(jsonObject);
                        }
                    }
                    // subPoint is the sum of the negative points, so the total is a plain sum. For
                    // example, rows of +5, +3 and -2 give plus 8, less -2 and all 6.
                    recordAllText.setText(String.valueOf(addPoint + subPoint));
                    plusText.setText(String.valueOf(addPoint));
                    lessText.setText(String.valueOf(subPoint));
                    // Only the getRecord branch refreshes the list. Exchange rows become visible
                    // when the used card is tapped, because showRecords(4) reads usedRecords.
                    showRecords(type);
                }
                break;
            case "getPersonalList":
                if (jsonArray.length() > 0) {
                    usedRecords = new ArrayList();
                    int usedPoint = 0;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jsonObject = jsonArray.optJSONObject(i);
                        int exchangePoint = jsonObject.optInt("exchange_point");
                        int exchangeCount = jsonObject.optInt("exchange_quantity");
                        // Each exchange costs its unit points times its quantity; for example, 10
                        // points times 3 adds 30 to usedPoint.
                        usedPoint += (exchangePoint * exchangeCount);
                        jsonObject.put("color", IpointCommon.colors[3]);
                        usedRecords.add(jsonObject);
                    }
                    usedText.setText(String.valueOf(usedPoint));
                }
                break;
        }
    }
    // </editor-fold>

    // <editor-fold desc="列表設定">
    public class RecordAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;

        private List items;

        private int mode;

        public RecordAdapter(Context context, List items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        /**
         * The adapter keeps a reference to the given list, not a copy. After onResultArray swaps
         * in new lists, the adapter keeps showing the old one until showRecords is called again.
         */
        public void setRecords(int mode, List source) {
            this.mode = mode;
            this.items = source;
            this.notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Each item is a JSONObject that onResultArray put into a filter list, already
            // carrying its "color".
            JSONObject jobject = (JSONObject) items.get(position);
            final RecordViewHolder viewHolder = (RecordViewHolder) holder;
            try {
                // Holders are recycled, and each branch below hides a different view. These views
                // are made visible again first so a hidden state does not carry over to another
                // row.
                viewHolder.reasonText.setVisibility(View.VISIBLE);
                viewHolder.permitText.setVisibility(View.VISIBLE);
                viewHolder.enterImage.setVisibility(View.VISIBLE);
                if (mode != 4) {
                    String date = jobject.optString("date");
                    String reasonId = jobject.optString("reason_type_id");
                    int point = jobject.optInt("point");
                    String permitName = jobject.optString("give_name");
                    String permitRole = jobject.optString("give_role");
                    String reason = jobject.optString("reason");
                    String typeId = jobject.optString("point_type_id");
                    String color = jobject.optString("color");
                    viewHolder.pointCard.setCardBackgroundColor(Color.parseColor(color));
                    // Positive points get a leading plus sign: 5 shows "+5", and -3 shows "-3".
                    viewHolder.pointText.setText(String.valueOf(point > 0 ? ("+" + point) : point));
                    // The type label is looked up in IpointCommon.reasonTypeNames by
                    // reason_type_id and cast to CharSequence.
                    viewHolder.typeText.setText((CharSequence) IpointCommon.reasonTypeNames.get(reasonId));
                    viewHolder.reasonText.setText(reason);
                    viewHolder.permitText.setVisibility(View.GONE);
                    String permit = "";
                    // When point_type_id is "01", the subtitle joins the giver's name, a role
                    // label mapped from sch, par or std (empty for any other role), and a give or
                    // deduct word chosen by the sign. Other types get a fixed system text chosen
                    // by the sign.
                    if (typeId.equals("01")) {
                        if (permitRole.equals("sch")) {
                            permitRole = "老師";
                        } else if (permitRole.equals("par")) {
                            permitRole = "家長";
                        } else if (permitRole.equals("std")) {
                            permitRole = "學生";
                        } else {
                            permitRole = "";
                        }
                        permit = String.format("%s%s %s", permitName, permitRole, point > 0 ? "給點" : "扣點");
                    } else {
                        permit = point > 0 ? "系統入點" : "系統扣點";
                    }
                    viewHolder.subtypeText.setText(permit);
                    viewHolder.dateText.setText(DateTools.formatDate(date, "YYY-MM-dd"));
                    // Tapping a point row opens IpointRecordDetailActivity, passing the activity
                    // JSON under "data" and this row's JSON under "object" as strings.
                    viewHolder.layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(IpointRecordActivity.this, IpointRecordDetailActivity.class);
                            intent.putExtra("data", activityData.toString());
                            intent.putExtra("object", jobject.toString());
                            startActivity(intent);
                        }
                    });
                } else {
                    // Exchange rows use their own keys: complete_date, approve_posname,
                    // approve_name, type_id, name, exchange_quantity and exchange_point.
                    String date = jobject.optString("complete_date");
                    String permitPost = jobject.optString("approve_posname");
                    String permitName = jobject.optString("approve_name");
                    String typeId = jobject.optString("type_id");
                    // type_id "03" gets one label, and any other value gets the second.
                    typeId = typeId.equals("03") ? "競標" : "兌換";
                    String name = jobject.optString("name");
                    int exchangeCount = jobject.optInt("exchange_quantity");
                    String color = jobject.optString("color");
                    int point = jobject.optInt("exchange_point");
                    viewHolder.pointCard.setCardBackgroundColor(Color.parseColor(color));
                    // The point shown is the per-unit exchange_point, not multiplied by the
                    // quantity; the quantity appears separately in the subtitle.
                    viewHolder.pointText.setText(String.valueOf(point));
                    viewHolder.typeText.setText(typeId);
                    viewHolder.reasonText.setVisibility(View.VISIBLE);
                    viewHolder.reasonText.setText(String.format("由%s %s核發", permitPost, permitName));
                    viewHolder.subtypeText.setText(String.format("%s(%s入)", name, exchangeCount));
                    viewHolder.dateText.setText(DateTools.formatDate(date, "YYY-MM-dd"));
                    // Exchange rows have no detail screen. The arrow is hidden and the click
                    // listener is cleared, so a recycled holder does not keep the previous row's
                    // listener.
                    viewHolder.enterImage.setVisibility(View.GONE);
                    viewHolder.layout.setOnClickListener(null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView attaches the item view itself.
            View itemView = inflater.inflate(R.layout.item_ipoint_record, parent
                    , false);
            RecordViewHolder viewHolder = new RecordViewHolder(itemView);
            return viewHolder;
        }

        class RecordViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;

            CardView pointCard, typeCard;

            AlleTextView pointText, typeText, subtypeText, permitText, reasonText, dateText;

            ImageView enterImage;

            /**
             * Looks up every child view once per holder, so onBindViewHolder can set them without
             * searching the layout again.
             */
            RecordViewHolder(View view) {
                super(view);
                layout = (LinearLayout) view.findViewById(R.id.layout);
                pointCard = (CardView) view.findViewById(R.id.card_point);
                pointText = (AlleTextView) view.findViewById(R.id.tv_point);
                typeCard = (CardView) view.findViewById(R.id.card_type);
                typeText = (AlleTextView) view.findViewById(R.id.tv_type);
                subtypeText = (AlleTextView) view.findViewById(R.id.tv_subtype);
                permitText = (AlleTextView) view.findViewById(R.id.tv_permit);
                reasonText = (AlleTextView) view.findViewById(R.id.tv_reason);
                dateText = (AlleTextView) view.findViewById(R.id.tv_date);
                enterImage = (ImageView) view.findViewById(R.id.img_enter);
            }
        }
    }
    // </editor-fold>
}
