/*
 * Shows a date-grouped list of announcement pushes for one teacher and lets the user open an entry
 * or start a new one. onCreate sets up the session and layout, then initAll loads the current
 * user, builds the send-target groups from that teacher's schedules, installs the navigation bar
 * and binds the RecyclerView. Every onResume posts a list request through ApiClient. An array
 * callback tagged getHomeBook feeds buildItems, which rebuilds the shared items list with date
 * headers and a closing footer; the inner adapter renders that list by row type. Taps on ordinary
 * rows open the detail screen, the add button opens the editor with the collected targets, and
 * error callbacks show a dialog.
 */
package tw.com.gartavan.app.scss12.schapp.models.lsnmgt;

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

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiClient;

import app.core.AppGlobals;
import app.core.AppLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import user.Schedule;

import app.ui.ViewStyler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.models.annpush.AnnpushDetailActivity;
import tw.com.gartavan.app.scss12.schapp.models.annpush.AnnpushEditActivity;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import app.core2.ScheduleDao;

import user.UserInfo;

import app.core2.AccountManager;

import app.date.DateTools;

import base.BaseActivity;

import app.listener.UploadResultListener;

public class LsnmgtAnnpushListActivity extends BaseActivity implements UploadResultListener {

    /**
     * Keeps only the text after the last dot of the class name, so the log tag is the simple name
     * "LsnmgtAnnpushListActivity".
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private RecyclerView recyclerView;
    private AlleTextView noDataText;
    private AppGlobals session;
    private LayoutInflater inflater;
    private UserInfo userInfo;

    private LsnAnnpushAdapter adapter;
    /**
     * Holds JSONObjects of three kinds: header rows marked isHeader, one footer marked isLast, and
     * data rows. The inner adapter reads this field directly, so replacing it in buildItems takes
     * effect on the next notifyDataSetChanged.
     */
    private ArrayList items = new ArrayList<>();

    /**
     * Filled once by loadSendTargets with {key, value} objects and passed to the editor as a
     * string. It is final and only appended to, so calling the loader twice would duplicate
     * entries.
     */
    private final JSONArray sendToGroup = new JSONArray();

    /**
     * Starts as the teaid from the "lsn" extra and is replaced by the logged-in user's id when the
     * screen is opened from a message; requestList sends it as "teaid".
     */
    private int teaId = 0;
    private JSONObject lsnData = new JSONObject();

    /**
     * Parses the "lsn" extra as JSON, picks the teacher id, and turns that teacher's schedules
     * into unique send-target groups. A JSONException is printed and leaves sendToGroup empty or
     * partly filled.
     */
    private void loadSendTargets() {
        boolean isFromMsg = getIntent().getBooleanExtra("isFromMsg", false);
        String lsn = getIntent().getStringExtra("lsn");
        try {
            lsnData = new JSONObject(lsn);
            teaId = lsnData.optInt("teaid");
            AppLog.debug(tag,"lsn_teaid = " + teaId);


            // Needs userInfo to be set already and its user id to be numeric, otherwise parseInt
            // throws a NumberFormatException that the JSONException handler does not catch.
            if(isFromMsg) {
                teaId = Integer.parseInt(userInfo.getUserId());
            }
            List<Schedule> lsnadms =  ScheduleDao.getInstance(this).query(String.valueOf(teaId),"","");
            AppLog.debug(tag,"lsnadms = " + lsnadms);
            HashMap<String, String> lsnMap = new HashMap<>();
            for(int i = 0 ; i < lsnadms.size() ; i++) {
                Schedule schedule = lsnadms.get(i);
                // Drops the last underscore and what follows from the group key, so "A_B_3"
                // becomes "A_B". Each group key must contain an underscore, because lastIndexOf
                // returns -1 otherwise and substring(0, -1) throws.
                String key = schedule.getGroupKey().substring(0, schedule.getGroupKey().lastIndexOf("_"));
                String value = String.format("%s\n%s", schedule.getName(),schedule.getDescription());
                // When two schedules share a trimmed key, the later one's name and description
                // overwrite the earlier, so each key appears once.
                lsnMap.put(key, value);
            }
            AppLog.debug(tag,"lsnMap = " + lsnMap);
            // HashMap iteration order is not defined, so the order of entries in sendToGroup is
            // not tied to schedule order.
            for (Map.Entry<String, String> entry : lsnMap.entrySet()) {
                JSONObject item = new JSONObject();
                item.put("key", entry.getKey());
                item.put("value", entry.getValue());
                sendToGroup.put(item);
            }
            AppLog.debug(tag,"sendto_group = " + sendToGroup);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters here: userInfo must exist before loadSendTargets reads it, and bindViews must
     * run before any list response reaches buildItems, which uses recyclerView and noDataText.
     */
    private void initAll() {
        userInfo = AccountManager.getInstance(this).getCurrentUser();
        inflater = LayoutInflater.from(this);
        adapter = new LsnAnnpushAdapter(this);
        loadSendTargets();
        setupNavBar();
        bindViews();
        setupExtras();
    }
    private void onBackClicked(View v) {
        closeActivity();
    }

    private void onAddClicked(View v) {
        openEditor();
    }

    private void openDetail(int position) {
        // Taps that arrive too close together are dropped, so one tap opens at most one detail
        // screen.
        if (session.isRapidTap()) {
            return;
        }
        JSONObject obj = (JSONObject) items.get(position);
        boolean isHead = false,isLast = false;

        try {
            if (obj.has("isHeader") && obj.getBoolean("isHeader")) {
                isHead = true;
            }
            if (obj.has("isLast") && obj.getBoolean("isLast")) {
                isLast = true;
            }
            // Header and footer rows carry no id, so taps on them are ignored. A JSONException
            // here is only printed, and the code then goes on to open the detail screen.
            if(isHead || isLast){
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Only the row's id is passed, with optInt giving 0 when it is missing; the type is fixed
        // to "clubSend".
        Intent it = new Intent(this, AnnpushDetailActivity.class);
        it.putExtra("id", obj.optInt("id"));
        it.putExtra("type", "clubSend");
        startActivity(it);
    }

    // Inserts a header entry whenever the date changes and a closing entry at the end
    private void buildItems(JSONArray array, JSONObject extra) throws JSONException {
        // Builds a fresh list on each call, so a reload replaces the old rows instead of adding to
        // them. Dates A, A, B give header A, item, item, header B, item, footer.
        items = new ArrayList<>();
        String preDate = "";
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            String readDate, date;
            if (item.has("date")) {
                date = item.getString("date");
            } else {
                date = "";
            }

            if (item.has("readtime")) readDate = item.getString("readtime");
            else readDate = "";
            // preDate starts as the empty string, so leading rows with no "date" get no header;
            // later, a header is added only when the date differs from the previous row's.
            if (!preDate.equals(date)) {
                JSONObject obj = new JSONObject();
                obj.put("isHeader", true);
                obj.put("date", date);
                items.add(obj);
                preDate = date;
            }
            if (readDate.equals("")) {
                items.add(item);
            } else {
                items.add(item);
            }
        }
        // The footer is always appended, so an empty response still gives one row, the "no more
        // messages" footer, shown alongside the no-data text.
        JSONObject obj = new JSONObject();
        obj.put("isLast", true);
        items.add(obj);
        // The adapter is attached again on each rebuild, and notifyDataSetChanged makes it re-read
        // the replaced items list.
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // Visibility depends on the raw response length, not on items, which always holds at least
        // the footer.
        noDataText.setVisibility(array.length() == 0 ? View.VISIBLE : View.GONE);
    }

    private void bindViews() {
        noDataText = (AlleTextView) findViewById(R.id.nodata);
        recyclerView = (RecyclerView) findViewById(R.id.listRecycle);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
    }

    private void setupExtras() {

    }

    /**
     * Builds a title bar with a back chevron and a plus icon labelled "新增" for adding. It adds the
     * fragment to modeltopLayout when that slot is empty and replaces it otherwise, so a second
     * call does not stack bars.
     */
    private void setupNavBar() {
        NavigationBar navbar = NavigationBar.newInstance();
        View.OnClickListener buttonClick = van -> onBackClicked(van);
        View.OnClickListener addClick = van -> onAddClicked(van);
        float textSize = this.getResources().getDimension(R.dimen.text_size_title);
        float pimSize = this.getResources().getDimension(R.dimen.pic_size);
        float margin = this.getResources().getDimension(R.dimen.margin_plus_half);

        ImageView leftBT = NavigationBar.createButton(this,
                R.drawable.icon_chevron_left,
                null, null,
                Color.WHITE,
                buttonClick);
        LinearLayout rightBT = NavigationBar.createIconTextButton(this,
                R.drawable.icon_plus,
                pimSize, pimSize,
                Color.WHITE,
                "新增",
                textSize,
                Color.WHITE,
                addClick
        );
        navbar.setLeftView(leftBT);
        navbar.setRightView(rightBT, margin);
        navbar.setTitle("家長公告推播");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navbar);
            // commitAllowingStateLoss lets the commit go through even after the activity state has
            // been saved, at the cost of losing it on restore.
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, navbar);
            ft.commitAllowingStateLoss();
        }
    }

    private void closeActivity() {
        finish();
    }

    /**
     * Opens the editor as a new club announcement with the send-target groups as a JSON string.
     * When the user comes back, onResume reloads the list.
     */
    private void openEditor() {
        Intent intent = new Intent(this, AnnpushEditActivity.class);
        intent.putExtra("isNew", true);
        intent.putExtra("sendto_group", sendToGroup.toString());
        intent.putExtra("isClub", true);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onResult(JSONObject result, String gson) {

        try {
            // Falls back to the unknown-error string when the result has no "message".
            String msg = result.has("message") ? result.getString("message") : getString(R.string.unkoown_error);
            // Keeps the text after the first colon: "E01:Bad input" shows "Bad input". Without a
            // colon indexOf is -1, so the whole message is shown.
            String content = msg.substring(msg.indexOf(":") + 1);
            new AlertDialog.Builder(this).setTitle(R.string.error)
                    .setMessage(content).setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Posts a getAnnpushList request for teaId to the session's base URL with its access token.
     * The activity, which implements UploadResultListener, is handed to ApiClient. Errors while
     * building or sending are only printed.
     */
    protected void requestList() {
        JSONObject request = new JSONObject();
        try {
            request.put("method", "getAnnpushList");
            request.put("type", "actmang");
            request.put("teaid", teaId);
            ApiClient pc = new ApiClient(this);
            pc.post( session.getTargetUrlBase(),request,
                    session.getAccessToken()
            );
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    @Override
    public void onResultArray(JSONArray result, String gson, JSONObject extra) throws JSONException {
        AppLog.debug(tag, "ApiName = " + gson + " para = " + result);
        // Only the "getHomeBook" tag rebuilds the list; arrays with any other tag are logged and
        // ignored.
        switch (gson) {
            case "getHomeBook": {
                buildItems(result, extra);
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = AppGlobals.getInstance();
        session.pushActivity(this);
        setContentView(R.layout.models_lsnmgt_annpush_list);
        initAll();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event closes the screen; repeats from a held key go to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            closeActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first show and on every return to the screen, for example from the editor or
        // detail screen, so the list is refetched each time.
        requestList();
    }

    /**
     * Renders the outer items list. View type 1 is a date header, 2 is the footer, and 0 is an
     * announcement row.
     */
    class LsnAnnpushAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private final Context context;

        public LsnAnnpushAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {

            int result = 0;
            try {
                JSONObject obj = (JSONObject) items.get(position);
                boolean isHead = false, isLast = false;
                if (obj.has("isHeader") && obj.getBoolean("isHeader")) {
                    isHead = true;
                }
                if (obj.has("isLast") && obj.getBoolean("isLast")) {
                    isLast = true;
                }

                // A row marked both isHeader and isLast counts as a header. A JSONException leaves
                // the type at 0, so the row is treated as an announcement.
                if (isHead) {
                    result = 1;
                } else if (isLast) {
                    result = 2;
                } else {
                    result = 0;
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The view type is computed again from the same position, so it matches the holder
            // class chosen in onCreateViewHolder.
            int viewType = getItemViewType(position);
            JSONObject obj = (JSONObject) items.get(position);
            switch (viewType) {
                case 1: {
                    DateHeaderHolder headHolder = (DateHeaderHolder) holder;
                    String date = "";
                    try {
                        if (obj.has("date")) date = obj.getString("date");
                        // Shows the date in display style "32" followed by the weekday from the
                        // "星期E" pattern. A missing date is passed on as an empty string.
                        String displayDate = String.format("%s %s", DateTools.formatByStyle(date, false, "32"), DateTools.formatDate(date, "星期E"));
                        headHolder.dateText.setText(displayDate);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case 2: {
                    DateHeaderHolder headHolder = (DateHeaderHolder) holder;

                    // The footer reuses the header layout and holder, with a fixed message and
                    // grey text.
                    headHolder.dateText.setText("沒有更多訊息了");

                    headHolder.dateText.setTextColor(Color.parseColor("#818181"));
                    break;
                }
                default: {
                    ItemHolder cityHolder = (ItemHolder) holder;

                    try {

                        String chatType = obj.optString("msglib");
                        String content = obj.has("content") ? obj.getString("content") : "";
                        String appTime = obj.has("apptime") ? obj.getString("apptime") : "";
                        String name = obj.has("appname") ? obj.getString("appname") : "";
                        String status = obj.optString("status");
                        String libno = obj.optString("libno");

                        // The subtitle is the sender's name followed by the send time in style
                        // "4"; missing fields become empty strings.
                        String subTitle = String.format("%s %s", name, DateTools.formatByStyle(appTime, false, "4"));
                        cityHolder.titleText.setText(content);
                        cityHolder.subtitleText.setText(subTitle);
                        // The read icon is hidden on every row.
                        cityHolder.readIcon.setVisibility(View.GONE);
                        // The approver line appears only for msglib "02" with status "1" or "3",
                        // showing the approver name and the time in style "6".
                        if (chatType.equals("02") && (status.equals("1") || status.equals("3"))) {
                            String approveName = obj.optString("approvename");
                            String approveTime = obj.optString("approvetime");
                            approveTime = DateTools.formatByStyle(approveTime, false, "6");
                            String verifyName = String.format("%s %s 審核", approveName, approveTime);
                            cityHolder.verifyNameText.setText(verifyName);
                            cityHolder.verifyNameText.setVisibility(View.VISIBLE);
                        } else {
                            cityHolder.verifyNameText.setVisibility(View.GONE);
                        }
                        String statusText = "";
                        String statusTextColor = "";

                        // Status "2" gives a blue pending tag and "3" a red returned tag; any
                        // other status shows no status tag.
                        if (status.equals("2")) {
                            statusText = "審核中";

                            statusTextColor = "#3E8EFF";
                        } else if (status.equals("3")) {
                            statusText = "已退回";
                            statusTextColor = "#FF0801";

                        } else {
                            statusText = "";
                        }

                        if (!statusText.isEmpty()) {
                            cityHolder.statusTag.setText(statusText);

                            ViewStyler.with(context).backgroundColor("#FFFFFF").cornerRadius(4).stroke(1, statusTextColor).padding(1,1,4,4).applyTo(cityHolder.statusTag);
                            cityHolder.statusTag.setTextColor(Color.parseColor(statusTextColor));
                            cityHolder.statusTag.setVisibility(View.VISIBLE);

                        } else {
                            cityHolder.statusTag.setVisibility(View.GONE);
                        }

                        // The libno tag shows only for libno "11". Its look is set once when the
                        // holder is created.
                        boolean showLibno = libno.equals("11");
                        cityHolder.libnoTag.setVisibility(showLibno ? View.VISIBLE : View.GONE);
                        // The tag row is hidden only when neither tag is shown, so it takes no
                        // space on plain rows.
                        cityHolder.tagRow.setVisibility(
                                (!statusText.isEmpty() || showLibno) ? View.VISIBLE : View.GONE
                        );

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                }
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View recordView;
            switch (viewType) {
                case 1: {
                    recordView = inflater.inflate(R.layout.models_annpush_list_group_item, parent, false);
                    return new DateHeaderHolder(recordView);
                }
                // Footer rows inflate the same group layout as headers; only the bound text
                // differs.
                case 2: {
                    recordView = inflater.inflate(R.layout.models_annpush_list_group_item, parent, false);
                    return new DateHeaderHolder(recordView);
                }
                default: {
                    recordView = inflater.inflate(R.layout.models_annpush_list_child_item_new, parent, false);
                    return new ItemHolder(recordView);
                }
            }

        }

        class DateHeaderHolder extends RecyclerView.ViewHolder {
            AlleTextView dateText;

            DateHeaderHolder(@NonNull View itemView) {
                super(itemView);
                dateText = (AlleTextView) itemView.findViewById(R.id.dateText);
            }
        }

        class ItemHolder extends RecyclerView.ViewHolder {
            AlleTextView titleText, subtitleText, verifyNameText, statusTag, libnoTag;
            CardView cardView;
            ImageView readIcon;

            LinearLayout tagRow;

            ItemHolder(@NonNull View itemView) {
                super(itemView);
                titleText = itemView.findViewById(R.id.titleText);
                subtitleText = itemView.findViewById(R.id.subtitleText);
                verifyNameText = itemView.findViewById(R.id.verifyNameText);
                cardView = itemView.findViewById(R.id.cardview);
                readIcon = itemView.findViewById(R.id.readIcon);
                tagRow = itemView.findViewById(R.id.tagRow);
                statusTag = itemView.findViewById(R.id.statusTag);
                libnoTag = itemView.findViewById(R.id.libnoTag);

                // The libno tag always has the same teal style, so it is applied once per holder
                // instead of on each bind.
                ViewStyler.with(context).backgroundColor("#FFFFFF").cornerRadius(4).stroke(1, "#007BA0").padding(1,1,4,4).applyTo(libnoTag);
                libnoTag.setTextColor(Color.parseColor("#007BA0"));



                cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time, so it follows list changes made
                        // after binding.
                        int position = ItemHolder.this.getAdapterPosition();
                        openDetail(position);
                    }
                });
            }
        }
    }
}
