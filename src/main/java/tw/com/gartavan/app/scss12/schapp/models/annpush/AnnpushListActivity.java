/*
 * Shows a list of pushed announcements for the signed-in account, fetched from the server as
 * either a received or a sent view. On every resume or tab change, loadAnnouncements posts a
 * request. onSuccess2 then stores the response's extra object and hands the returned array to
 * showAnnouncements. That method rebuilds the shared items list, putting a date header before each
 * run of equal dates and one footer row at the end. The inner adapter reads that same list and
 * picks one of three row kinds from flags on each entry. Tapping an announcement row opens a
 * detail screen with that row, the page type and the last extra object.
 */
package tw.com.gartavan.app.scss12.schapp.models.annpush;

import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiRequest3;
import app.core.AbsentActionListener;
import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.AccountManager;
import app.date.DateTools;
import app.listener.ApiCallback;
import app.listener.UploadResultListener;
import app.role2.RoleChecker;
import app.ui.ViewStyler;
import base.BaseActivity;
import user.UserInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.pub.FunctionTag;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class AnnpushListActivity extends BaseActivity implements ApiCallback, UploadResultListener, AbsentActionListener {
    /**
     * Class name after its last dot, used as the log tag; for example a name ending in
     * ".annpush.AnnpushListActivity" becomes "AnnpushListActivity".
     */
    private final String simpleName = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private AppGlobals settings;
    private UserInfo accountData;
    private RecyclerView recyclerView;
    private AnnpushListActivity.AnnpushListAdapter adapter;
    /**
     * Raw list of JSONObjects shared with the adapter: server rows, synthetic headers holding
     * isHeader and date, and one trailing entry holding isLast. showAnnouncements replaces it as a
     * whole and then notifies the adapter.
     */
    private ArrayList items = new ArrayList();
    private LayoutInflater inflater;
    private ProgressDialog progressDialog;
    private LinearLayout reviewLayout;
    private AlleTextView reviewText;
    private FunctionTag functionTag;
    /**
     * Extra object from the latest successful list response. It is passed to the add flow and to
     * every detail screen, and is only assigned in onSuccess2.
     */
    private JSONObject extraData;
    private AlleTextView nodataText;
    /**
     * Either "recv" or "send"; it is sent as the request type, passed to the detail screen, and
     * switches the subtitle and unread icon on rows.
     */
    private String pageType = "recv";
    /**
     * Footer text, replaced on each response by the extra object's nodata value when that key is
     * present.
     */
    private String noDataMessage = "沒有更多訊息了";

    public AnnpushListActivity() {
    }

    /**
     * A missing or blank page_type extra keeps the default "recv".
     */
    private void loadPageType() {
        if (!StringUtil.isBlank(this.getIntent().getStringExtra("page_type"))) {
            this.pageType = this.getIntent().getStringExtra("page_type");
        }

    }

    /**
     * loadPageType must run before setUpTabs, because the tab bar's first selected index is read
     * from pageType. The adapter must exist before findViews attaches it to the RecyclerView.
     */
    private void setUpPage() {
        this.accountData = AccountManager.getInstance(this).getCurrentUser();
        AppLog.debug(this.simpleName, "accountData = " + this.accountData);
        this.inflater = LayoutInflater.from(this);
        this.adapter = new AnnpushListActivity.AnnpushListAdapter(this);
        this.loadPageType();
        // Accounts passing this check get the two tabs and an Add button. Others get a bar without
        // Add and no tabs, so functionTag stays unset for them.
        if (RoleChecker.isRoleTypeFour() || RoleChecker.isRoleTypeThree() || AccountManager.getInstance().isAdmin()) {
            this.setUpTabs();
            this.setUpNavigation(true);
        } else {
            this.setUpNavigation(false);
        }

        this.findViews();
        this.bindReviewButton();
    }

    private void onBackClick(View v) {
        this.goBack();
    }

    private void onAddClick(View v) {
        // The latest extra object is handed to AppGlobals before the editor opens in new mode with
        // request code 1.
        AppGlobals.getInstance().setUserInfo(extraData);

        Intent intent = new Intent(this, AnnpushEditActivity.class);
        intent.putExtra("isNew", true);

        startActivityForResult(intent, 1);
    }

    private void openDetail(int position) {
        // Rapid repeated taps are ignored. Header and footer rows return early below, so only
        // announcement rows open a detail screen.
        if (!this.settings.isRapidTap()) {
            JSONObject item = (JSONObject) this.items.get(position);

            try {
                boolean isHeader = item.has("isHeader") && item.getBoolean("isHeader");
                boolean isLastItem = item.has("isLast") && item.getBoolean("isLast");
                if (isHeader || isLastItem) {
                    return;
                }
            } catch (JSONException e) {
                // If the flags cannot be read, the method falls through and opens the entry as an
                // announcement.
                e.printStackTrace();
            }

            Intent intent = new Intent(this, AnnpushDetailActivity.class);
            intent.putExtra("type", this.pageType);
            intent.putExtra("data", item.toString());
            intent.putExtra("extra", extraData.toString());

            startActivity(intent);
        }
    }

    /**
     * Rebuilds items from the response. For example, rows dated A, A, B with B read become header
     * A, A1, A2, header B, B1, footer: six entries, with an unread count of 2.
     */
    private void showAnnouncements(JSONArray para, JSONObject extra) throws JSONException {
        this.items = new ArrayList();

        // optInt gives 0 when the key is missing, so the review banner stays hidden unless a
        // positive count arrives for role type four.
        int unapproveCount = extra.optInt("unapprove_count");
        if (unapproveCount > 0 && RoleChecker.isRoleTypeFour()) {
            this.reviewText.setText(String.format("您有%d筆預約待審核", unapproveCount));
            reviewLayout.setVisibility(View.VISIBLE);
        } else {
            reviewLayout.setVisibility(View.GONE);
        }

        noDataMessage = extra.has("nodata") ? extra.optString("nodata") : "沒有更多訊息了";

        String lastDate = "";
        int count = 0;

        for (int i = 0; i < para.length(); ++i) {
            JSONObject item = para.getJSONObject(i);
            String date = item.has("date") ? item.getString("date") : "";
            String readtime = item.has("readtime") ? item.getString("readtime") : "";

            // Only consecutive rows with equal dates share a header. Dates A, B, A therefore
            // produce three headers, not two.
            if (!lastDate.equals(date)) {
                JSONObject group = new JSONObject();
                group.put("isHeader", true);
                group.put("date", date);

                items.add(group);
                lastDate = date;
            }

            // A row counts as unread when readtime is missing or empty.
            if (readtime.equals("")) {
                count++;
            }

            items.add(item);
        }

        // The footer is always appended, so the list holds at least one entry even for an empty
        // response. The separate nodata view is toggled from the raw array length.
        JSONObject group = new JSONObject();
        group.put("isLast", true);
        items.add(group);

        this.adapter.notifyDataSetChanged();
        nodataText.setVisibility(para.length() == 0 ? View.VISIBLE : View.GONE);

        // This role test is narrower than the one in setUpPage that created functionTag, so
        // functionTag is set whenever this branch runs. The first tab then reads, for example,
        // "收件匣(2未讀)", or the plain label when the count is 0.
        if ((pageType.equals("recv") && (RoleChecker.isRoleTypeFour() || RoleChecker.isRoleTypeThree()))) {
            String content = String.format("收件匣(%d未讀)", count);
            if (count == 0) {
                content = "收件匣";
            }

            functionTag.setTagText(0, content);
        }
    }

    private void findViews() {
        this.nodataText = (AlleTextView) this.findViewById(R.id.nodata);
        this.recyclerView = (RecyclerView) this.findViewById(R.id.listRecycle);
        this.reviewLayout = (LinearLayout) this.findViewById(R.id.review_layout);
        this.reviewText = (AlleTextView) this.findViewById(R.id.review_text);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        this.recyclerView.setLayoutManager(layoutManager);
        // Vertical, non-reversed list bound to the adapter built in setUpPage.
        this.recyclerView.setAdapter(this.adapter);
    }

    private void bindReviewButton() {
        this.reviewLayout.setOnClickListener(v -> {
            // Opens the approval list with request code 2. onResume reloads the list once this
            // screen returns.
            Intent intent = new Intent(AnnpushListActivity.this, AnnpushApproveListActivity.class);
            this.startActivityForResult(intent, 2);
        });
    }

    private void setUpNavigation(boolean isShowAdd) {
        NavigationBar topBar = NavigationBar.newInstance();
        View.OnClickListener backListener = v -> {
            this.onBackClick(v);
        };

        View.OnClickListener addListener = v -> {
            this.onAddClick(v);
        };
        float textSizeTitle = this.getResources().getDimension(R.dimen.text_size_title);
        float pictureSize = this.getResources().getDimension(R.dimen.pic_size);
        // Back Image
        ImageView backImg = NavigationBar.createButton(
                this, R.drawable.icon_chevron_left,
                null,
                null,
                Color.WHITE,
                backListener
        );

        // Add Icon
        LinearLayout addLayout = NavigationBar.createIconTextButton(this,
                R.drawable.icon_plus,
                pictureSize, pictureSize, Color.WHITE, "新增",
                textSizeTitle, Color.WHITE,
                addListener);

        topBar.setTitle("公告推播");
        topBar.setLeftView(backImg);
        if (isShowAdd) {
            topBar.setRightView(addLayout);
        }

        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            // 容器內尚無 fragment 時新增，否則取代
            transaction.add(R.id.modeltopLayout, topBar);
            // commitAllowingStateLoss lets this run after the activity state has been saved
            // without throwing. A transaction made at that point may not survive a state restore.
            transaction.commitAllowingStateLoss();
        } else {
            transaction.replace(R.id.modeltopLayout, topBar);
            transaction.commitAllowingStateLoss();
        }
    }

    private void setUpTabs() {
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltabLayout) == null) {
            // 容器內尚無 fragment 時新增，否則取代
            functionTag = FunctionTag.newInstance(buildTags(), "send".equals(pageType) ? 1 : 0);
            transaction.add(R.id.modeltabLayout, functionTag);
            transaction.commitAllowingStateLoss();
        } else {
            functionTag = FunctionTag.newInstance(buildTags(), "send".equals(pageType) ? 1 : 0);
            transaction.replace(R.id.modeltabLayout, functionTag);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * The array order defines the tab indexes: 0 is the inbox label and 1 the sent label, which
     * onTabSelected maps to "recv" and "send".
     */
    private JSONArray buildTags() {
        JSONArray tags = new JSONArray();
        for (String tag : new String[]{"收件匣", "寄件匣"}) {
            JSONObject item = new JSONObject();
            try {
                item.put("tagName", tag);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            tags.put(item);
        }

        return tags;
    }


    @Override
    public void onResult(JSONObject json, String oriApi) {

    }

    @Override
    public void onResultArray(JSONArray jsonArray, String oriApi, JSONObject output) {
        // Only logs; list data for this screen arrives through onSuccess2 instead.
        AppLog.debug(this.simpleName, "ApiName = " + oriApi + " para = " + jsonArray);
        AppLog.debug(this.simpleName, "ApiName = " + oriApi + " extra = " + output);
    }

    @Override
    public void onTabSelected(int idx) {
        // An index other than 0 or 1 keeps the current pageType but still reloads.
        if (idx == 0) {
            this.pageType = "recv";
        } else if (idx == 1) {
            this.pageType = "send";
        }

        loadAnnouncements();
    }

    /**
     * Runs on every resume and tab change. Each call creates and shows a new progress dialog,
     * which onSuccess2 or onFailure dismisses.
     */
    protected void loadAnnouncements() {
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setMessage("資料處理中");
        this.progressDialog.show();

        try {
            JSONObject knowledgeJSON = new JSONObject();
            knowledgeJSON.put("method", "getAnnpushList");
            // Parent accounts send their class and the student's id as stdid; student accounts
            // send their own user id as stdid. Other roles send only teaid and type.
            if (this.accountData.getRole().equals("par")) {
                knowledgeJSON.put("clsno", this.accountData.getClassNo());
                knowledgeJSON.put("stdid", this.accountData.getStudentId());
            } else if (this.accountData.getRole().equals("std")) {
                knowledgeJSON.put("clsno", this.accountData.getClassNo());
                knowledgeJSON.put("stdid", this.accountData.getUserId());
            }

            // parseInt throws NumberFormatException for a non-numeric user id. The catch below
            // then dismisses the dialog and no request is sent.
            knowledgeJSON.put("teaid", Integer.parseInt(this.accountData.getUserId()));
            knowledgeJSON.put("type", pageType);

            // The "getHomeBook" tag passed here is the case onSuccess2 matches to route the
            // response back to this screen.
            new ApiRequest3(this).request("getHomeBook", this.settings.getTargetUrlBase(), "web-clm2/service/oauth_data/hmbook/select", knowledgeJSON, this.settings.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
            this.progressDialog.dismiss();
        }

    }

    public void goBack() {
        this.finish();
    }

    @Override
    public void onSuccess2(String oriApi, String ret, JSONObject extra, JSONArray para) throws JSONException {
        AppLog.debug(this.simpleName, "ApiName = " + oriApi + " returnCode = " + ret + " para = " + para + " extra = " + extra);
        // Only the getHomeBook response is handled; any other tag falls through without action.
        switch (oriApi) {
            case "getHomeBook":
                this.progressDialog.dismiss();
                // extraData is stored before the list is rebuilt, so rows tapped afterwards carry
                // the extra object from the same response.
                this.extraData = extra;
                showAnnouncements(para, extra);
                break;
        }

    }

    @Override
    public void onFailure(String oriApi, String ret, JSONObject extra) {
        AppLog.debug(this.simpleName, "ApiName = " + oriApi + " returnCode = " + ret + " para = " + extra);
        // Guards against a failure arriving before any progress dialog was created.
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }

        try {
            String errMessage = extra.has("message") ? extra.getString("message") : this.getString(R.string.unkoown_error);
            // Keeps the text after the first colon: "E01:Timeout" becomes "Timeout". With no
            // colon, indexOf gives -1, so the whole message is shown.
            String errDetail = errMessage.substring(errMessage.indexOf(":") + 1);
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setCancelable(false)
                    .setMessage(errDetail)
                    .setPositiveButton(R.string.confirm, (dialog, which) -> {
                        // The dialog cannot be cancelled, so confirming it is the only way out,
                        // and it closes this screen.
                        AnnpushListActivity.this.goBack();
                    }).show();
        } catch (Exception e) {
            // If reading the message or building the dialog fails, the error is only logged and no
            // dialog is shown.
            e.printStackTrace();
            return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // settings is assigned before setUpPage and before onResume, whose loadAnnouncements reads
        // the base URL and access token from it.
        this.settings = AppGlobals.getInstance();
        this.settings.pushActivity(this);
        this.setContentView(R.layout.models_annpush_list);
        this.setUpPage();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handles only the first back key event, so holding the key does not repeat goBack; other
        // keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            this.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads every time the screen returns to the foreground, including the first start and
        // the return from the editor or the approval list.
        this.loadAnnouncements();
    }

    class AnnpushListAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private final Context context;

        public AnnpushListAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return AnnpushListActivity.this.items.size();
        }

        /**
         * 1 marks a date header, 2 the footer, and 0 an announcement. An entry whose flags cannot
         * be read also falls back to 0.
         */
        @Override
        public int getItemViewType(int position) {
            try {
                JSONObject item = (JSONObject) AnnpushListActivity.this.items.get(position);
                boolean isHeader = item.has("isHeader") && item.getBoolean("isHeader");
                boolean isLastItem = item.has("isLast") && item.getBoolean("isLast");
                if (isHeader) {
                    return 1;
                } else if (isLastItem) {
                    return 2;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder vholder, int position) {
            // The view type is recomputed from the same entry, so the cast below matches the
            // holder created by onCreateViewHolder.
            int type = this.getItemViewType(position);
            JSONObject item = (JSONObject) AnnpushListActivity.this.items.get(position);

            if (type == 0) {
                AnnpushListAdapter.ItemViewHolder groupHolder = (AnnpushListAdapter.ItemViewHolder) vholder;
                try {
                    String status = item.optString("status");
                    String libno = item.optString("libno");
                    String content = item.has("content") ? item.getString("content") : "";
                    String apptime = item.has("apptime") ? item.getString("apptime") : "";
                    String appname = item.has("appname") ? item.getString("appname") : "";
                    String approvename = item.optString("approvename");
                    String approvetime = item.optString("approvetime");
                    String contime = item.optString("con_time");
                    String readtime = item.has("readtime") ? item.getString("readtime") : "";
                    AppLog.debug(simpleName, "readtime = " + readtime);
                    groupHolder.titleText.setText(content);
                    // The creator line appears only in the sent view and only when con_time is
                    // present, for example "name 03/05 14:20建立".
                    if (AnnpushListActivity.this.pageType.equals("send") && !contime.isEmpty()) {
                        String date = DateTools.formatDate(contime, "MM/dd HH:mm");
                        groupHolder.subtitleText.setText(String.format("%s %s建立", appname, date));
                        groupHolder.subtitleText.setVisibility(View.VISIBLE);
                    } else {
                        groupHolder.subtitleText.setVisibility(View.GONE);
                    }

                    // The reviewer line is shown only when approvename is non-empty and is then
                    // formatted from approvetime.
                    if (!approvename.isEmpty()) {
                        String date = DateTools.formatDate(approvetime, "MM/dd HH:mm");

                        groupHolder.verifyNameText.setText(String.format("%s %s審核", approvename, date));
                        groupHolder.verifyNameText.setVisibility(View.VISIBLE);
                    } else {
                        groupHolder.verifyNameText.setVisibility(View.GONE);
                    }

                    String date = DateTools.formatDate(apptime, "MM/dd HH:mm");
                    groupHolder.announceNameText.setText(String.format("%s %s公告", appname, date));
                    groupHolder.announceNameText.setVisibility(View.VISIBLE);

                    // The unread icon shows only in the received view and only for rows without a
                    // readtime.
                    if (readtime.equals("") && AnnpushListActivity.this.pageType.equals("recv")) {
                        groupHolder.readIcon.setVisibility(View.VISIBLE);
                    } else {
                        groupHolder.readIcon.setVisibility(View.GONE);
                    }

                    // 標籤邏輯
                    String labelValue = "";
                    String labelColor = "";
                    // The first match wins: the explicit statuses "0", "2" and "3" take precedence
                    // over the time-based label. Any other status may still get no label at all.
                    if (status.equals("0")) {
                        labelValue = "已下架";
                        labelColor = "#9E9E9E";
                    } else if (status.equals("2")) {
                        labelValue = "審核中";
                        labelColor = "#3E8EFF";
                    } else if (status.equals("3")) {
                        labelValue = "已退回";
                        labelColor = "#FF0801";
                    } else if ((apptime.length() >= 14) && DateTools.compareDates(apptime.substring(0, 14), DateTools.currentTimestamp(14)) > 0) {
                        labelValue = "預約";
                        labelColor = "#FF9800";
                    }

                    // The border and text colour follow the chosen label, so styling is reapplied
                    // on each bind rather than once per holder.
                    if (!labelValue.isEmpty()) {
                        groupHolder.statusTag.setText(labelValue);
                        ViewStyler
                                .with(context)
                                .backgroundColor("#FFFFFF")
                                .cornerRadius(4.0F)
                                .stroke(1.0F, labelColor)
                                .padding(1.0F, 1.0F, 4.0F, 4.0F)
                                .applyTo(groupHolder.statusTag);
                        groupHolder.statusTag.setTextColor(Color.parseColor(labelColor));
                        groupHolder.statusTag.setVisibility(View.VISIBLE);
                    } else {
                        groupHolder.statusTag.setVisibility(View.GONE);
                    }

                    boolean isLibno11 = libno.equals("11");
                    groupHolder.libnoTag.setVisibility(isLibno11 ? View.VISIBLE : View.GONE);
                    // The tag row is hidden only when neither the status label nor the libno tag
                    // is visible.
                    groupHolder.tagRow.setVisibility((labelValue.isEmpty() && !isLibno11) ? View.GONE : View.VISIBLE);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                AnnpushListAdapter.GroupViewHolder groupHolder = (AnnpushListAdapter.GroupViewHolder) vholder;
                try {
                    String nodataText;
                    // A header shows its date formatted twice by DateTools, as month-day followed
                    // by the weekday. The footer shows noDataMessage in grey.
                    if (type == 1) {
                        String date = item.has("date") ? item.getString("date") : "";
                        String month_day = DateTools.formatByStyle(date, false, "32");
                        String day = DateTools.formatDate(date, "星期E");
                        nodataText = String.format("%s %s", month_day, day);
                    } else {
                        nodataText = noDataMessage;
                        groupHolder.dateText.setTextColor(Color.parseColor("#818181"));
                    }

                    groupHolder.dateText.setText(nodataText);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            // Headers and the footer share one layout and holder type; any other type gets the
            // announcement layout.
            if (viewType == 1) {
                view = this.inflater.inflate(R.layout.models_annpush_list_group_item, parent, false);
                return new AnnpushListAdapter.GroupViewHolder(view);
            } else if (viewType == 2) {
                view = this.inflater.inflate(R.layout.models_annpush_list_group_item, parent, false);
                return new AnnpushListAdapter.GroupViewHolder(view);
            } else {
                view = this.inflater.inflate(R.layout.models_annpush_list_child_item_new, parent, false);
                return new AnnpushListAdapter.ItemViewHolder(view);
            }
        }

        class GroupViewHolder extends RecyclerView.ViewHolder {
            AlleTextView dateText;

            GroupViewHolder(View itemView) {
                super(itemView);
                this.dateText = (AlleTextView) itemView.findViewById(R.id.dateText);
            }
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            AlleTextView titleText;
            AlleTextView subtitleText;

            AlleTextView verifyNameText;
            AlleTextView announceNameText;
            CardView cardView;
            ImageView readIcon;
            LinearLayout tagRow;

            AlleTextView statusTag;
            AlleTextView libnoTag;

            ItemViewHolder(View itemView) {
                super(itemView);
                this.titleText = (AlleTextView) itemView.findViewById(R.id.titleText);
                this.subtitleText = (AlleTextView) itemView.findViewById(R.id.subtitleText);
                this.verifyNameText = (AlleTextView) itemView.findViewById(R.id.verifyNameText);
                this.announceNameText = (AlleTextView) itemView.findViewById(R.id.announceNameText);
                this.cardView = (CardView) itemView.findViewById(R.id.cardview);
                this.readIcon = (ImageView) itemView.findViewById(R.id.readIcon);
                this.tagRow = (LinearLayout) itemView.findViewById(R.id.tagRow);
                this.statusTag = (AlleTextView) itemView.findViewById(R.id.statusTag);
                this.libnoTag = (AlleTextView) itemView.findViewById(R.id.libnoTag);

                // The libno tag always looks the same, so it is styled once here instead of on
                // each bind.
                ViewStyler
                        .with(context)
                        .backgroundColor("#FFFFFF")
                        .cornerRadius(4.0F)
                        .stroke(1.0F, "#007BA0")
                        .padding(1.0F, 1.0F, 4.0F, 4.0F)
                        .applyTo(this.libnoTag);
                this.libnoTag.setTextColor(Color.parseColor("#007BA0"));

                this.cardView.setOnClickListener(v -> {
                    // A holder whose row was removed or is pending layout reports NO_POSITION, so
                    // the tap is ignored instead of indexing items with it.
                    if (this.getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    AnnpushListActivity.this.openDetail(this.getAdapterPosition());
                });
            }
        }
    }
}
