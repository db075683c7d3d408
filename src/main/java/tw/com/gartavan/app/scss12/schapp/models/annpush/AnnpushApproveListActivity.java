/*
 * Shows a date-grouped list of approval records fetched from the server, and opens a record's
 * detail screen when its card is tapped. Each resume posts a request whose callback name is
 * "getHomeBook". onSuccess2 routes that name to loadItems, which rebuilds the shared items list
 * from the returned array, adding a header entry at each date change and one footer entry at the
 * end. The inner adapter reads the same items list to pick a header, footer or record row for each
 * position. Both the toolbar back button and the hardware back key finish with RESULT_OK, and
 * failures show an alert carrying the server's message.
 */
package tw.com.gartavan.app.scss12.schapp.models.annpush;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.AppGlobals;
import app.core.AppLog;
import app.api.ApiRequest3;
import app.core2.AccountManager;
import app.date.DateTools;
import app.listener.ApiCallback;
import app.listener.UploadResultListener;
import app.ui.ViewStyler;

import base.BaseActivity;

import user.UserInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class AnnpushApproveListActivity extends BaseActivity implements ApiCallback, UploadResultListener {

    /**
     * Keeps the part of the class name after the last dot for use as the log tag, so
     * "x.y.AnnpushApproveListActivity" becomes "AnnpushApproveListActivity".
     */
    private final String tag = getClass().getName().substring(
            getClass().getName().lastIndexOf(".") + 1
    );

    private AppGlobals session;
    private UserInfo preferences;
    private LayoutInflater inflater;

    private RecyclerView recyclerView;
    private ApproveListAdapter adapter;
    /**
     * Shared by the activity and the adapter, and holds JSONObjects of three kinds: header markers
     * {"isHeader":true,"date":...}, raw records, and one trailing {"isLast":true}. loadItems
     * replaces the whole list, and the adapter reads this field on each call, so it sees the new
     * list.
     */
    private ArrayList items = new ArrayList();
    private AlleTextView emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = AppGlobals.getInstance();
        session.pushActivity(this);
        setContentView(R.layout.models_lsnmgt_annpush_list);
        // Has to run after setContentView, because bindViews looks up views that exist only in
        // that layout.
        initData();
    }

    private void initData() {
        preferences = AccountManager.getInstance(this).getCurrentUser();
        inflater = LayoutInflater.from(this);
        // The adapter is created before any data arrives; it is attached to the recycler view only
        // in loadItems.
        adapter = new ApproveListAdapter(this);

        setupToolbar();
        bindViews();
        setupListeners();
    }

    private void setupToolbar() {
        NavigationBar navbar = NavigationBar.newInstance();
        navbar.setLeftView(NavigationBar.createButton(
                this,
                R.drawable.icon_chevron_left,
                null, null, -1,
                v -> onNavigationClick(v)
        ));
        navbar.setTitle("審核列表");

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment topLayout = getSupportFragmentManager().findFragmentById(R.id.modeltopLayout);
        // If a fragment already sits in the container, as after the activity is recreated, it is
        // replaced rather than added, so only one bar is shown. Both branches commit with state
        // loss allowed, which avoids an exception if the state was already saved.
        if (topLayout == null) {
            transaction.add(R.id.modeltopLayout, navbar);
            transaction.commitAllowingStateLoss();
        } else {
            transaction.replace(R.id.modeltopLayout, navbar);
            transaction.commitAllowingStateLoss();
        }
    }

    private void bindViews() {
        emptyText = (AlleTextView)findViewById(R.id.nodata);
        recyclerView = (RecyclerView)findViewById(R.id.listRecycle);
        LinearLayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(manager);
    }

    private void setupListeners() {

    }

    private void onNavigationClick(View view) {
        finishWithResult();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Requests the list every time the screen comes to the foreground, including on return
        // from the detail screen this activity opens.
        requestApproveList();
    }

    protected void requestApproveList() {

        JSONObject para = new JSONObject();
        try {
            para.put("method", "getApproveList");
            ApiRequest3 api = new ApiRequest3(this);
            // The first argument is the name echoed back to the callbacks; the switch in
            // onSuccess2 matches this exact string, so the two must change together.
            api.request(
                    "getHomeBook",
                    session.getTargetUrlBase(),
                    "web-clm2/service/oauth_data/hmbook/select",
                    para,
                    session.getAccessToken()
            );
        } catch (Exception e) {
            // A failure while building or sending the request is only printed; the user sees no
            // message, and the list keeps its previous contents.
            e.printStackTrace();
        }
    }

    @Override
    public void onResult(JSONObject apiResult, String type) {
    }

    @Override
    public void onResultArray(JSONArray arrResult, String apiName,  JSONObject extra) {
        AppLog.debug(tag, "ApiName = " + apiName + " para = " + arrResult );
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Checking for a repeat count of zero makes holding the back key finish the screen only
        // once; returning true consumes the key so the default back handling does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finishWithResult();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void finishWithResult() {
        // The result is set before finish, so the caller gets RESULT_OK whichever way the user
        // leaves.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onFailure(String apiName, String returnCode, JSONObject para) {
        AppLog.debug(tag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para);
        try {
            String message = para.has("message") ?
                    para.getString("message") : getString(R.string.unkoown_error);
            // Keeps only the text after the first colon. When there is no colon, indexOf returns
            // -1 and substring(0) keeps the whole message; "E01:No data" becomes "No data".
            int index = message.indexOf(":");
            message = message.substring(index + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess2(
            String apiName,
            String returnCode,
            JSONObject para,
            JSONArray ary
    ) throws JSONException {

        AppLog.debug(tag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + ary + " extra = " + para);

        // Only the list request's name is handled; any other name is logged and ignored.
        switch (apiName) {
            case "getHomeBook":
                loadItems(ary, para);
                break;
        }
    }

    /**
     * The parameter items shadows the field; this.items is the list the adapter shows, and items
     * is the server's raw array.
     */
    private void loadItems(JSONArray items, JSONObject para) throws JSONException {

        // A fresh list on each load, so repeated resumes do not stack copies of the same records.
        this.items = new ArrayList();

        // Headers are added only where the date changes from the previous record, so one header
        // per date depends on the server sending records grouped by date. Dates A, A, B give
        // [header A, rec, rec, header B, rec, footer], while A, B, A give two A headers. Because
        // lastDate starts empty, records without a date at the start of the list get no header.
        String lastDate = "";

        for (int i = 0; i < items.length(); i++) {

            JSONObject item = items.getJSONObject(i);
            String date = item.has("date") ? item.getString("date") : "";
            if (item.has("readtime")) {
                item.getString("readtime");
            }

            if (!lastDate.equals(date)) {
                JSONObject header = new JSONObject();
                header.put("isHeader", true);
                header.put("date", date);
                this.items.add(header);
                lastDate = date;
            }
            this.items.add(item);
        }

        // The footer is appended even when the array is empty, so the list always has at least one
        // row.
        JSONObject last = new JSONObject();
        last.put("isLast", true);
        this.items.add(last);

        // Setting the adapter on every load is what first attaches it; notifyDataSetChanged then
        // redraws all rows from the new list.
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // Tests the raw array, not the built list, so the empty text appears when the server sent
        // no records, even though the footer row is still present.
        emptyText.setVisibility(items.length() == 0 ? View.VISIBLE : View.GONE);
    }

    class ApproveListAdapter extends RecyclerView.Adapter {

        private final LayoutInflater inflater;
        private final Context context;

        // 3 種 viewType
        private static final int VIEW_TYPE_HEADER = 1;
        private static final int VIEW_TYPE_LAST = 2;
        private static final int VIEW_TYPE_ITEM = 0;

        public ApproveListAdapter(Context context) {

            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemViewType(int position) {

            try {

                // The type comes from marker keys on each entry, and the header flag is checked
                // before the footer flag. An entry with neither flag, or one whose flag cannot be
                // read, falls back to a record row.
                JSONObject jobj = (JSONObject)items.get(position);
                boolean isHeader = jobj.has("isHeader") && jobj.getBoolean("isHeader");
                boolean isLast = jobj.has("isLast") && jobj.getBoolean("isLast");

                if (isHeader) {
                    return VIEW_TYPE_HEADER;
                }
                else if (isLast) {
                    return VIEW_TYPE_LAST;
                }
                return VIEW_TYPE_ITEM;

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return VIEW_TYPE_ITEM;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            if (viewType == VIEW_TYPE_HEADER) {
                View itemView = inflater.inflate(
                        R.layout.models_annpush_list_group_item,
                        parent,
                        false
                );
                return new DateHeaderHolder(itemView);
            }
            else if (viewType == VIEW_TYPE_LAST) {
                View itemView = inflater.inflate(
                        R.layout.models_annpush_list_group_item,
                        parent,
                        false
                );
                return new DateHeaderHolder(itemView);
            }
            else {
                View itemView = inflater.inflate(
                        R.layout.models_annpush_list_child_item_new,
                        parent,
                        false
                );
                return new ApproveItemHolder(itemView);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The type is worked out again from the same entry, so the holder cast below matches
            // the holder made in onCreateViewHolder.
            int viewType = getItemViewType(position);
            JSONObject jobj = (JSONObject)items.get(position);

            if (viewType == VIEW_TYPE_HEADER) {

                DateHeaderHolder header = (DateHeaderHolder)holder;
                try {
                    String date = jobj.has("date") ?
                            jobj.getString("date") : "";
                    // The header text joins two DateTools renderings of the same date with a
                    // space: one with a style code and one with a weekday pattern.
                    date = String.format("%s %s",
                            DateTools.formatByStyle(date, false, "32"),
                            DateTools.formatDate(date, "星期E")
                    );

                    header.dateText.setText(date);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else if (viewType == VIEW_TYPE_LAST) {
                DateHeaderHolder header = (DateHeaderHolder)holder;
                // The footer reuses the header holder, with fixed text and a gray color set here.
                header.dateText.setText("沒有更多訊息了");
                header.dateText.setTextColor(Color.parseColor("#818181"));
            }
            else {
                ApproveItemHolder item = (ApproveItemHolder)holder;
                try{
                    String content = jobj.has("content") ?
                            jobj.getString("content") : "";
                    String apptime = jobj.has("apptime") ?
                            jobj.getString("apptime") : "";
                    String appname = jobj.has("appname") ?
                            jobj.getString("appname") : "";

                    // optString returns "" for missing keys, so the isEmpty checks below treat an
                    // absent field as not set.
                    String approvename = jobj.optString("approvename");
                    String approvetime = jobj.optString("approvetime");
                    String contime = jobj.optString("con_time");
                    String status = jobj.optString("status");   // 審核狀態：2=審核中, 3=已退回
                    String libno = jobj.optString("libno");     // 為 11 時顯示 libnoTag

                    item.titleText.setText(content);
                    // The creator line appears only when con_time is present, and reads as
                    // appname, then the time in MM/dd HH:mm, then 建立.
                    if (!contime.isEmpty()) {
                        item.subtitleText.setText(String.format("%s %s建立", appname, DateTools.formatDate(contime, "MM/dd HH:mm")));
                        item.subtitleText.setVisibility(View.VISIBLE);
                    } else {
                        item.subtitleText.setVisibility(View.GONE);
                    }

                    // The reviewer line is hidden when there is no approvename.
                    if (!approvename.isEmpty()) {
                        item.verifyNameText.setText(String.format("%s %s審核", approvename, DateTools.formatDate(approvetime, "MM/dd HH:mm")));
                        item.verifyNameText.setVisibility(View.VISIBLE);
                    } else {
                        item.verifyNameText.setVisibility(View.GONE);
                    }

                    // The announcer line is always shown, even when apptime is missing.
                    item.announceNameText.setText(String.format("%s %s公告", appname, DateTools.formatDate(apptime, "MM/dd HH:mm")));
                    item.announceNameText.setVisibility(View.VISIBLE);

                    // 隱藏 readIcon
                    item.readIcon.setVisibility(View.GONE);

                    // 動態決定要顯示哪些標籤
                    // status 為 2 → 顯示「審核中」, status 為 3 → 顯示「已退回」，其他狀態不顯示
                    // libno 為 11 → 顯示 libnoTag
                    String statusText = "";
                    String tagColor = "";
                    if (status.equals("2")) {
                        statusText = "審核中";
                        tagColor = "#3E8EFF";
                    } else if (status.equals("3")) {
                        statusText = "已退回";
                        tagColor = "#FF0801";
                    }

                    // Because holders are recycled, each visibility here is set in both branches;
                    // otherwise a row could keep a tag from the record it showed before. The tag's
                    // style is applied on each bind because its border and text color depend on
                    // the status.
                    if (!statusText.isEmpty()) {
                        item.statusTag.setText(statusText);
                        ViewStyler.with(context)
                                .backgroundColor("#FFFFFF")
                                .cornerRadius(4.0F)
                                .stroke(1.0F, tagColor)
                                .padding(1.0F, 1.0F, 4.0F, 4.0F)
                                .applyTo(item.statusTag);
                        item.statusTag.setTextColor(Color.parseColor(tagColor));
                        item.statusTag.setVisibility(View.VISIBLE);
                    } else {
                        item.statusTag.setVisibility(View.GONE);
                    }

                    // libno is compared as a string, so a missing value ("") never shows the tag.
                    boolean showLibnoTag = libno.equals("11");
                    item.libnoTag.setVisibility(showLibnoTag ? View.VISIBLE : View.GONE);

                    // 只在有標籤顯示時才顯示 tagRow
                    boolean showTagRow = !statusText.isEmpty() || showLibnoTag;
                    // The row's container is hidden when neither tag is shown, so it takes up no
                    // space.
                    item.tagRow.setVisibility(showTagRow ? View.VISIBLE : View.GONE);
                }
                catch (Exception e) {
                    // Any exception is only printed, and the row keeps whatever was set before it
                    // failed.
                    e.printStackTrace();
                }
            }
        }

        @Override
        public int getItemCount() {
            // The count includes the header and footer entries as well as the records.
            return items.size();
        }

        /**
         * Holds the views of one record row, looked up once when the holder is created and reused
         * on each bind.
         */
        class ApproveItemHolder extends RecyclerView.ViewHolder {

            CardView cardView;
            AlleTextView titleText;
            AlleTextView subtitleText;      // 建立者與建立時間
            AlleTextView verifyNameText;    // 審核者與審核時間
            AlleTextView announceNameText;  // 公告者與公告時間
            ImageView readIcon;
            LinearLayout tagRow;            // 動態標籤容器
            AlleTextView statusTag;         // 審核中 / 已退回
            AlleTextView libnoTag;          // libno == 11 時顯示

            ApproveItemHolder(View itemView) {
                super(itemView);
                titleText = itemView.findViewById(R.id.titleText);
                subtitleText = itemView.findViewById(R.id.subtitleText);
                verifyNameText = itemView.findViewById(R.id.verifyNameText);
                announceNameText = itemView.findViewById(R.id.announceNameText);
                cardView = itemView.findViewById(R.id.cardview);
                readIcon = itemView.findViewById(R.id.readIcon);
                tagRow = itemView.findViewById(R.id.tagRow);
                statusTag = itemView.findViewById(R.id.statusTag);
                libnoTag = itemView.findViewById(R.id.libnoTag);

                // libnoTag：白底 + #007BA0 邊線 + #007BA0 字
                // （只在 init 設定一次，純靜態樣式）
                ViewStyler.with(context)
                        .backgroundColor("#FFFFFF")
                        .cornerRadius(4.0F)
                        .stroke(1.0F, "#007BA0")
                        .padding(1.0F, 1.0F, 4.0F, 4.0F)
                        .applyTo(libnoTag);
                libnoTag.setTextColor(Color.parseColor("#007BA0"));

                cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // getAdapterPosition returns NO_POSITION when the holder has no settled
                        // position, such as while the list is being changed; the tap is ignored in
                        // that case.
                        int position = getAdapterPosition();
                        if (position == RecyclerView.NO_POSITION) {
                            return;
                        }
                        // Reaches the activity through the two outer helpers and passes the
                        // position, which indexes the same shared items list.
                        ApproveItemHolder.this.outerAdapter().outerActivity().openDetail(
                                position
                        );
                    }
                });
            }

            /**
             * Returns the enclosing adapter, so code in the holder's anonymous listener can reach
             * it.
             */
            final ApproveListAdapter outerAdapter() {
                return ApproveListAdapter.this;
            }
        }

        /**
         * Used for both date headers and the footer row; only the text differs.
         */
        class DateHeaderHolder extends RecyclerView.ViewHolder {

            AlleTextView dateText;

            DateHeaderHolder(View itemView) {
                super(itemView);
                dateText = itemView.findViewById(R.id.dateText);
            }
        }

        /**
         * Gives inner classes a path back to the activity, used to call openDetail.
         */
        final AnnpushApproveListActivity outerActivity() {
            return AnnpushApproveListActivity.this;
        }
    }

    /**
     * Does nothing when the session reports a rapid tap. Header and footer entries return early,
     * so only records open the detail screen.
     */
    private void openDetail(int position) {
        if (!session.isRapidTap()) {
            JSONObject jobj = (JSONObject)items.get(position);
            try {
                boolean isHeader = jobj.has("isHeader") && jobj.getBoolean("isHeader");
                boolean isLast = jobj.has("isLast") && jobj.getBoolean("isLast");

                if (isHeader || isLast) {
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Intent intent = new Intent(this, AnnpushDetailActivity.class);
            // optInt gives 0 when the record has no id. The "approve" type is passed to the detail
            // screen together with the id.
            intent.putExtra("id", jobj.optInt("id"));
            intent.putExtra("type", "approve");
            startActivity(intent);

        }
    }
}
