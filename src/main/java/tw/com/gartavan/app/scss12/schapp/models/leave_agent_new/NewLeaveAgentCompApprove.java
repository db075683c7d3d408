/*
 * Shows one signer's queue of duty slips, overtime slips or overtime-hour requests, chosen by the
 * "type" intent extra, and lets the signer approve or reject each one. onResume asks LeaveAgentApi
 * for the list. The API calls back into onResultArray with the ApiName string given on the
 * request, and that string decides which handler runs: list display, a detail dialog, a reload
 * after a sign action, or an attachment download. showListData puts a header object before the
 * rows, and ApproveAdapter renders both. Row buttons open showConfirmDialog, whose confirm button
 * sends a result update and reloads the list on success. The shared fileName field carries an
 * attachment's name from the tapped row to the download callback, and the single progressDialog is
 * shown by each request and dismissed by each callback.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;

import app.api.LeaveAgentApi;

import app.core.AppGlobals;
import app.core.AppLog;

import app.date.DateTools;

import app.download.DownloadCallback;
import app.download.DownloadUtil;
import app.download.FileUtil;

import app.listener.UploadResultListener;

import app.core2.AccountManager;

import base.BaseActivity;

import user.UserInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Activity that is both the API result listener and the download callback for every request it
 * sends. Each request names its ApiName, and the callbacks branch on that name, so a new request
 * needs a matching case in onResultArray or onResult.
 */
public class NewLeaveAgentCompApprove extends BaseActivity implements UploadResultListener, DownloadCallback {

    /**
     * Simple class name for log output: the text after the last '.' of the full name, so a class
     * tw.x.Foo logs as "Foo".
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".")+1);

    /**
     * Current account, read once in initData. It fills the profile area and supplies the signer
     * name written into every approve or reject memo.
     */
    private UserInfo userInfo;
    private AppGlobals appGlobals;
    private LayoutInflater inflater;
    /**
     * One dialog shared by all requests. Each request method shows it before calling the API, and
     * onResult or onResultArray dismisses it when the reply comes back.
     */
    private ProgressDialog progressDialog;

    private RoundedImageView accountImg;
    private AlleTextView positionText, nameText, sexText;
    private RecyclerView recyclerView;

    /**
     * Created in initData with an empty list. Its contents are replaced through setItems each time
     * a list reply arrives.
     */
    private ApproveAdapter adapter;

    /**
     * type is "duty", "comp" or "comp2" and drives the request, the row layout and the dialog
     * keys. It is "" when the extra is missing, and then no switch on it matches. fileName holds
     * the attachment name between a row tap and the getDownload reply.
     */
    private String type, fileName;

    /**
     * Registers this activity with AppGlobals and inflates the layout before initData runs. The
     * order matters because bindViews inside initData looks views up in the content view set here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppGlobals.getInstance().pushActivity(this);
        setContentView(R.layout.activity_new_leave_agent_comp_approve);

        initData();
    }

    /**
     * Uses "" rather than null when the extra is absent, because the switch statements on type
     * would throw on a null string.
     */
    private void readIntentType() {
        type = getIntent().hasExtra("type") ? getIntent().getStringExtra("type") : "";
    }

    /**
     * Builds the screen in dependency order. type must be known before any ItemViewHolder is
     * created, because the holder constructor switches on it. The views must be bound before the
     * adapter is attached and before the profile fields are filled. The list itself is requested
     * later, in onResume.
     */
    private void initData(){
        this.appGlobals = AppGlobals.getInstance();
        this.userInfo = AccountManager.getInstance(this).getCurrentUser();
        this.inflater = LayoutInflater.from(this);
        this.progressDialog = new ProgressDialog(this);

        readIntentType();
        bindViews();
        setupNavigationBar();
        setupListeners();

        // The adapter starts with an empty list, so only an empty RecyclerView shows until the
        // first list reply arrives.
        adapter = new ApproveAdapter(this, new ArrayList<>());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // Fills the profile header. A null position or name becomes "". Any exception here, such
        // as a null current user, is printed and the rest of the screen still works.
        try{
            positionText.setText(userInfo.getPosName() == null ? "" : userInfo.getPosName());
            nameText.setText(userInfo.getName() == null ? "" : userInfo.getName());
            String picUrl = userInfo.getPhotoPath();
            // A non-empty photo path is relative, so the target URL base is put in front of it.
            // Glide shows the default account icon if the load fails.
            if (!"".equals(picUrl)){
                picUrl = appGlobals.getTargetUrlBase() + picUrl;
                AppLog.debug(tag, "picurl = " + picUrl);
                Glide.with(this)
                        .load(picUrl)
                        .error(R.drawable.icon_account_default)
                        .into(accountImg);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Raw-typed adapter over a list of JSONObjects in which only the first entry carries a
     * "header" key. View type 1 is that header, and type 0 is a slip row.
     */
    public class ApproveAdapter extends RecyclerView.Adapter {

        /**
         * Every element must be a JSONObject, because getItemViewType and onBindViewHolder cast
         * each entry without a check.
         */
        private List items;

        private final LayoutInflater inflater;


        public ApproveAdapter(Context context, List items) {
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        /**
         * Row holder. Settings that depend only on the activity's type are applied once here, in
         * the constructor, rather than on every bind, because type does not change while the
         * activity is alive.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout, linearDetail, linearReject, linearApprove, linearReason, linearPeople, linearFile1;
            CardView cardviewType, cardviewTime, cardviewPay;
            AlleTextView tvType, tvDelete, tvReasonTitle, tvReason,
                    tvPeopleTitle, tvPeople, tvSupplyTxt, tvFile1,
                    tvTime, tvPay, tvRecord;
            ImageView imgPay;

            ItemViewHolder(View itemView){
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                linearDetail = itemView.findViewById(R.id.linear_detail);
                cardviewType = itemView.findViewById(R.id.cardview_type);
                tvType = itemView.findViewById(R.id.tv_type);
                tvDelete = itemView.findViewById(R.id.tv_delete);
                tvReasonTitle = itemView.findViewById(R.id.tv_reason_title);
                tvReason = itemView.findViewById(R.id.tv_reason);
                tvPeopleTitle = itemView.findViewById(R.id.tv_people_title);
                tvPeople = itemView.findViewById(R.id.tv_people);
                tvSupplyTxt = itemView.findViewById(R.id.tv_supply_txt);
                tvFile1 = itemView.findViewById(R.id.tv_file1);
                cardviewTime = itemView.findViewById(R.id.cardview_time);
                tvTime = itemView.findViewById(R.id.tv_time);
                cardviewPay = itemView.findViewById(R.id.cardview_pay);
                imgPay = itemView.findViewById(R.id.img_pay);
                tvPay = itemView.findViewById(R.id.tv_pay);
                linearReject = itemView.findViewById(R.id.linear_reject);
                linearApprove = itemView.findViewById(R.id.linear_approve);
                linearReason = itemView.findViewById(R.id.linear_reason);
                linearPeople = itemView.findViewById(R.id.linear_people);
                linearFile1 = itemView.findViewById(R.id.linear_file1);
                tvRecord = itemView.findViewById(R.id.tv_record);

                // Underlines the attachment name so it reads as a tappable link.
                tvFile1.getPaint().setFlags (Paint.UNDERLINE_TEXT_FLAG);
                // For duty slips, the reason and people captions are relabeled, and the time and
                // pay cards are hidden for good. These cards are used only by overtime rows.
                switch (type){
                    case "duty":
                        // 值班單
                        tvReasonTitle.setText("值班原因");
                        tvPeopleTitle.setText("值班人員");
                        cardviewTime.setVisibility(View.GONE);
                        cardviewPay.setVisibility(View.GONE);
                        break;
                }
            }
        }
        /**
         * Header holder for the title card that shows the list name and its count.
         */
        class HeaderViewHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            AlleTextView title;
            CardView cardView;
            AlleTextView totalText;

            HeaderViewHolder(View headerView) {
                super(headerView);
                // The icon and title ids come from the banner library's R class, not from the
                // app's R like the other two lookups, so the header layout must use those ids.
                icon = headerView.findViewById(com.youth.banner.R.id.icon);
                title = headerView.findViewById(com.youth.banner.R.id.title);
                cardView = headerView.findViewById(R.id.cardView);
                totalText = headerView.findViewById(R.id.totalText);
            }
        }

        /**
         * Returns 1 for the entry holding a "header" key and 0 for all others. onCreateViewHolder
         * and onBindViewHolder both rely on this split.
         */
        @Override
        public int getItemViewType(int position) {
            JSONObject object = (JSONObject) items.get(position);
            if (object.has("header")){
                return 1;
            }else{
                return 0;
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Inflates the list header layout for type 1 and the slip row layout for anything else.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            if (viewType == 1){// Header
                view = inflater.inflate(R.layout.activity_new_leave_agent_list_header, parent, false);
                return new HeaderViewHolder(view);
            }else{
                view = inflater.inflate(R.layout.item_leave_agent_comp, parent, false);
                return new ItemViewHolder(view);
            }
        }

        /**
         * Replaces the whole list and redraws every row. showListData passes in a fresh list on
         * each reply.
         */
        public void setItems(List items){
            this.items = items;
            notifyDataSetChanged();
        }

        /**
         * Binds one position. Every optional part is explicitly shown or hidden on each call,
         * because holders are recycled and would otherwise keep the visibility left by an earlier
         * row.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            JSONObject object = (JSONObject) items.get(position);
            if (viewType == 1){
                HeaderViewHolder myholder = (HeaderViewHolder) holder;
                String header = object.optString("header");
                int total = object.optInt("total");
                myholder.icon.setImageResource(R.drawable.icon_approve);
                myholder.title.setText(header);
                myholder.cardView.setVisibility(View.VISIBLE);
                // total is the row count stored by showListData, so three slips display "共3筆".
                myholder.totalText.setText(String.format("共%s筆", total));
            }else{
                ItemViewHolder myholder = (ItemViewHolder) holder;
                String req_txt = object.optString("req_txt");
                String file1 = object.optString("file1");
                String req_status = object.optString("req_status");
                String req_desc = object.optString("req_desc");
                String uuid = object.optString("uuid");

                // 已刪除
                if (req_status.equals("9")){
                    // Status "9" marks a deleted slip: pink row, transparent detail box and the
                    // delete label. Any other status resets the white and light-grey colors and
                    // hides the label.
                    myholder.layout.setBackgroundColor(Color.parseColor("#FFF3F3"));
                    myholder.linearDetail.setBackgroundColor(Color.parseColor("#00FFFFFF"));
                    myholder.tvDelete.setVisibility(View.VISIBLE);
                }else{
                    myholder.layout.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
                    myholder.linearDetail.setBackgroundColor(Color.parseColor("#fafafa"));
                    myholder.tvDelete.setVisibility(View.GONE);
                }

                // reason
                if (StringUtil.isBlank(req_desc)){
                    // Blank descriptions hide the reason block. isBlank also covers the "" that
                    // optString returns for a missing key.
                    myholder.linearReason.setVisibility(View.GONE);
                }else{
                    myholder.linearReason.setVisibility(View.VISIBLE);
                    myholder.tvReason.setText(req_desc);
                }

                // 公文號
                if (StringUtil.isBlank(req_txt)){
                    // The document number line appears only when req_txt has text, prefixed with
                    // its label.
                    myholder.tvSupplyTxt.setVisibility(View.GONE);
                }else{
                    myholder.tvSupplyTxt.setVisibility(View.VISIBLE);
                    myholder.tvSupplyTxt.setText(String.format("公文文號  %s", req_txt));
                }

                // 附件
                if (StringUtil.isBlank(file1)){
                    // When an attachment exists, its display name is the part after the last '/':
                    // "up/2/a.pdf" becomes "a.pdf", and a path without '/' is kept whole because
                    // lastIndexOf gives -1 and the substring starts at 0.
                    myholder.linearFile1.setVisibility(View.GONE);
                }else{
                    // 檔案名稱
                    fileName = file1.substring(file1.lastIndexOf("/")+1);
                    myholder.linearFile1.setVisibility(View.VISIBLE);
                    myholder.tvFile1.setText(fileName);

                    // Captures this row's uuid and name. The fileName field is overwritten by
                    // every later bind that has an attachment, so the click handler writes its own
                    // name back before requesting the download that will read it.
                    String finalUuid = uuid;
                    String finalFileName = fileName;
                    myholder.linearFile1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            fileName = finalFileName;
                            requestDownload(finalUuid);
                        }
                    });
                }

                // Both buttons pass the bound row and a key built from type, such as
                // "comp_approve" or "comp_reject", which showConfirmDialog turns into the matching
                // update call.
                myholder.linearApprove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showConfirmDialog(object, String.format("%s_approve", type));
                    }
                });
                myholder.linearReject.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showConfirmDialog(object, String.format("%s_reject", type));
                    }
                });

                // "comp" and "comp2" share the overtime binding. Duty slips use their own binding,
                // and an unknown type fills no type-specific fields.
                switch (type){
                    case "comp":
                    case "comp2":
                        // 加班單
                        bindCompItem(object, myholder);
                        break;
                    case "duty":
                        // 值班單
                        bindDutyItem(object, myholder);
                        break;
                }
            }
        }
    }

    /**
     * Back arrow handler from the navigation bar. It closes this screen through finishPage.
     */
    private void onBackClicked(View v){
        finishPage();
    }

    /**
     * Reloads the list on every resume, including the first start and the return from an opened
     * attachment. onResultArray also calls this method directly to refresh after a successful sign
     * action. "comp" asks for pay "0" and "comp2" for pay "1".
     */
    @Override
    protected void onResume() {
        super.onResume();
        // 清單查詢
        switch (type){
            case "duty":
                // 取得值班單
                requestDuty();
                break;
            case "comp":
                // 取得加班單
                requestComp("0");
                break;
            case "comp2":
                // 取得加班時數
                requestComp("1");
                break;
        }
    }

    private void setupListeners(){

    }

    /**
     * Puts a navigation bar with a back arrow and the title into the top container. It adds the
     * bar when the container is empty and replaces an existing fragment otherwise.
     * commitAllowingStateLoss lets the commit go through even after state has been saved.
     */
    private void setupNavigationBar(){
        NavigationBar bar = NavigationBar.newInstance();
        bar.setLeftView(NavigationBar.createButton(this
                , R.drawable.icon_chevron_left
                , null
                , null
                , -1
                , view -> onBackClicked(view)));
        bar.setTitle(getString(R.string.leave_agent_title));
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        if(manager.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, bar);
            transaction.commitAllowingStateLoss();
        } else {
            transaction.replace(R.id.modeltopLayout, bar);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Asks for the duty slips waiting for this signer. The reply arrives in onResultArray as
     * "getDuty". If building the parameters throws, the error is only printed and the progress
     * dialog stays open.
     */
    protected void requestDuty(){
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        JSONObject jobParam = new JSONObject();

        try{
            jobParam.put("status", "0");
            jobParam.put("cps", "1");
            jobParam.put("classify", "0008");
            jobParam.put("angular", "1");

            LeaveAgentApi api = new LeaveAgentApi(this);
            api.queryReqovertimeApprove("getDuty", appGlobals.getTargetUrlBase(), jobParam, appGlobals.getAccessToken());

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Asks for the overtime group list. fixed becomes the "pay" parameter: "0" for overtime slips
     * and "1" for overtime hours. Both reply under "getComp".
     */
    protected void requestComp(String fixed){
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        JSONObject jobParam = new JSONObject();

        try{
            jobParam.put("method", "sign");
            jobParam.put("pay", fixed);
            jobParam.put("angular", "1");

            LeaveAgentApi api = new LeaveAgentApi(this);
            api.queryReqovertimeGroup("getComp", appGlobals.getTargetUrlBase(), jobParam, appGlobals.getAccessToken());

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Requests one overtime group's detail. fixed is "pay" or "time" and becomes part of the
     * ApiName, so "getCompDetail_pay" and "getCompDetail_time" lead to different dialogs in
     * onResultArray.
     */
    protected void requestCompDetail(String fixed, String uuid){
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        JSONObject jobParam = new JSONObject();

        try{
            jobParam.put("method", "detail");
            jobParam.put("uuid", uuid);
            jobParam.put("angular", "1");

            LeaveAgentApi api = new LeaveAgentApi(this);
            api.queryReqovertimeGroup("getCompDetail_" + fixed, appGlobals.getTargetUrlBase(), jobParam, appGlobals.getAccessToken());

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sends a duty sign result for one document id. result "1" approves and "2" returns. delete
     * marks a withdrawal request and changes both the memo and the classify code. The reply comes
     * back as "setDuty".
     */
    protected void updateDutyResult(String doc_id, String result, boolean delete){
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        JSONObject jobParam = new JSONObject();

        try{
            jobParam.put("doc_id", doc_id);
            jobParam.put("order", "1");
            jobParam.put("result", result);
            jobParam.put("angular", "1");

            // The memo is the signer's name plus the approve wording when result is "1" or delete
            // is true, and the return wording otherwise. For example, a signer named Lin approving
            // gives "Lin:「核准」".
            if (result.equals("1") || delete){
                jobParam.put("memo", String.format("%s:「核准」", userInfo.getName()));
            } else{
                jobParam.put("memo", String.format("%s:「退回」", userInfo.getName()));
            }

            // Withdrawal requests are sent with classify "0011" and ordinary duty slips with
            // "0008".
            if (delete) {
                jobParam.put("classify", "0011");
            } else {
                jobParam.put("classify", "0008");
            }


            LeaveAgentApi api = new LeaveAgentApi(this);
            api.updateApproveResult("setDuty", appGlobals.getTargetUrlBase(), jobParam, appGlobals.getAccessToken());

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sends an overtime slip result by uuid, using the same memo rule as updateDutyResult. The
     * reply comes back as "setComp".
     */
    protected void updateCompResult(String uuid, String result, boolean delete){
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        JSONObject jobParam = new JSONObject();

        try{
            jobParam.put("uuid", uuid);
            jobParam.put("result", result);
            jobParam.put("angular", "1");

            if (result.equals("1") || delete){
                jobParam.put("memo", String.format("%s:「核准」", userInfo.getName()));
            } else{
                jobParam.put("memo", String.format("%s:「退回」", userInfo.getName()));
            }

            // 刪除狀態改變
            if (delete){
                // Only withdrawal requests carry a classify code, "0010". Ordinary slips send no
                // classify key at all.
                jobParam.put("classify", "0010");
            }

            LeaveAgentApi api = new LeaveAgentApi(this);
            api.updateApproveResultOvertimeGroup("setComp", appGlobals.getTargetUrlBase(), jobParam, appGlobals.getAccessToken());

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sends an overtime-hours result by uuid. There is no withdrawal variant, so the memo depends
     * on result alone. The reply comes back as "setComp2".
     */
    protected void updateComp2Result(String uuid, String result){
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        JSONObject jobParam = new JSONObject();

        try{
            jobParam.put("uuid", uuid);
            jobParam.put("result", result);

            if (result.equals("1")){
                jobParam.put("memo", String.format("%s:「核准」", userInfo.getName()));
            }else{
                jobParam.put("memo", String.format("%s:「退回」", userInfo.getName()));
            }

            jobParam.put("angular", "1");

            LeaveAgentApi api = new LeaveAgentApi(this);
            api.updateApproveResultOvertimeGroup2("setComp2", appGlobals.getTargetUrlBase(), jobParam, appGlobals.getAccessToken());

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Asks the server for the download id of a row's first attachment ("file_key" "1"). The file
     * is fetched only later, when the "getDownload" reply arrives, and under the name left in the
     * fileName field.
     */
    protected void requestDownload(String uuid){
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        JSONObject jobParam = new JSONObject();

        try{
            jobParam.put("method", "download");
            jobParam.put("uuid", uuid);
            jobParam.put("angular", "1");
            jobParam.put("file_key", "1");

            LeaveAgentApi api = new LeaveAgentApi(this);
            api.queryReqovertimeGroup("getDownload", appGlobals.getTargetUrlBase(), jobParam, appGlobals.getAccessToken());

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds the confirmation dialog for a sign action. The type parameter is the action key, such
     * as "duty_reject", and it hides the activity field of the same name. Each recognized key sets
     * its own question and a confirm action that calls the matching update method with that row's
     * id or uuid.
     */
    @SuppressWarnings("deprecation")
    private void showConfirmDialog(JSONObject object, String type){
        String title = "";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.notice));
        builder.setMessage(title);
        builder.setCancelable(true);
        // Placeholder buttons that just dismiss the dialog. A recognized key replaces the confirm
        // button, and an unknown key leaves an empty message whose confirm does nothing.
        builder.setPositiveButton(R.string.confirm, null);
        builder.setNegativeButton(R.string.cancel, null);

        // Duty slips are identified by "id" and overtime items by "uuid". The "del" keys send the
        // withdrawal form of the update.
        switch (type){
            case "duty_approve":
                title = "是否要核准此值班單";
                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateDutyResult(object.optString("id"), "1", false);
                    }
                });
                break;
            case "duty_reject":
                title = "是否要退回此值班單";
                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateDutyResult(object.optString("id"), "2", false);
                    }
                });
                break;
            case "duty_del_approve":
                title = "是否要核准此值班單註銷申請";
                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateDutyResult(object.optString("id"), "1", true);
                    }
                });
                break;
            case "duty_del_reject":
                title = "是否要退回此值班單註銷申請";
                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateDutyResult(object.optString("id"), "2", false);
                    }
                });
                break;
            case "comp_approve":
                title = "是否要核准此加班單";
                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateCompResult(object.optString("uuid"), "1", false);
                    }
                });
                break;
            case "comp_reject":
                title = "是否要退回此加班單";
                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateCompResult(object.optString("uuid"), "2", false);
                    }
                });
                break;
            case "comp_del_approve":
                title = "是否要核准此加班單註銷申請";
                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateCompResult(object.optString("uuid"), "1", true);
                    }
                });
                break;
            case "comp_del_reject":
                title = "是否要退回此加班單註銷申請";
                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateCompResult(object.optString("uuid"), "2", true);
                    }
                });
                break;
            case "comp2_approve":
                title = "是否要核准此加班時數";
                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateComp2Result(object.optString("uuid"), "1");
                    }
                });
                break;
            case "comp2_reject":
                title = "是否要退回此加班時數";
                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateComp2Result(object.optString("uuid"), "2");
                    }
                });
                break;
        }

        // The message is set again after the switch, because the first setMessage ran while title
        // was still "".
        builder.setMessage(title);
        builder.show();
    }

    /**
     * Fills the duty-specific fields of a row: the category label and its color ("1" and "2" each
     * get their own card color), the duty staff when listed, and a record line made of department,
     * applicant name and the request time formatted by DateTools.
     */
    private void bindDutyItem(JSONObject object, ApproveAdapter.ItemViewHolder holder) {
        String catagory = object.optString("catagory");
        String catagory_desc = object.optString("catagory_desc");
        String req_teaname = object.optString("req_teaname");
        String tea_deptname = object.optString("tea_deptname");
        String tea_name = object.optString("tea_name");
        String req_time = object.optString("req_time");

        // type
        holder.tvType.setText(catagory_desc);
        switch (catagory){
            case "1":
                holder.cardviewType.setCardBackgroundColor(Color.parseColor("#edb73d"));
                break;
            case "2":
                holder.cardviewType.setCardBackgroundColor(Color.parseColor("#b07fea"));
                break;
        }

        // people
        if (StringUtil.isBlank(req_teaname)){
            holder.linearPeople.setVisibility(View.GONE);
        }else{
            holder.linearPeople.setVisibility(View.VISIBLE);
            holder.tvPeople.setText(req_teaname);
        }

        // name
        holder.tvRecord.setText(String.format("%s %s %s", tea_deptname, tea_name, DateTools.formatDate(req_time, "YYY-MM-dd(E) HH:mm")));
    }

    /**
     * Fills an overtime row: type label and color from pjt, the deduplicated staff names, the
     * record line, and the pay and time cards. Those cards open the detail dialogs through
     * requestCompDetail.
     */
    private void bindCompItem(JSONObject object, ApproveAdapter.ItemViewHolder holder) {
        String pjt = object.optString("pjt");
        JSONArray teanames;
        if(object.has("teanames")){
            teanames = object.optJSONArray("teanames");
        }else{
            teanames = new JSONArray();
        }
        String times = object.optString("times");
        String uuid = object.optString("uuid");
        String apply_pay_save = object.optString("apply_pay_save");
        String apply_pay = object.optString("apply_pay");
        String dept = object.optString("dept_name");
        String name = object.optString("name");
        String createTime = object.optString("submit_time");

        // Joins the names with "、", skipping repeats. For ["A","B","A"] the loop builds "、A、B",
        // and removing the first character gives "A、B". An empty or missing array leaves "", which
        // hides the people block.
        List<String> teanameList = new ArrayList<>();
        String teanameStr = "";
        for (int i=0;i<teanames.length();i++){
            String tname = teanames.optString(i);
            if (!teanameList.contains(tname)){
                teanameList.add(tname);
                teanameStr += ("、" + teanames.optString(i));
            }
        }
        if (!StringUtil.isBlank(teanameStr)) teanameStr = teanameStr.substring(1);

        // pjt "0" is labeled as ordinary overtime and "1" as project overtime, each with its own
        // card color.
        switch (pjt){
            case "0":
                holder.tvType.setText("一般加班");
                holder.cardviewType.setCardBackgroundColor(Color.parseColor("#79b2bf"));
                break;
            case "1":
                holder.tvType.setText("專案加班");
                holder.cardviewType.setCardBackgroundColor(Color.parseColor("#8BBC87"));
                break;
        }

        // people
        if (StringUtil.isBlank(teanameStr)){
            // The people block is shown only when at least one non-blank name was collected.
            holder.linearPeople.setVisibility(View.GONE);
        } else{
            // 加班人員
            holder.linearPeople.setVisibility(View.VISIBLE);
            holder.tvPeople.setText(teanameStr);
        }

        // name
        holder.tvRecord.setText(String.format("%s %s %s", dept, name, DateTools.formatDate(createTime, "YYY-MM-dd(E) HH:mm")));

        // onclick
        View.OnClickListener payOnClick = null;

        // apply_pay_save 為 "1" 時顯示加班費欄位，否則隱藏
        if (apply_pay_save.equals("1")){
            // When apply_pay_save is "1", the pay card shows whether pay was requested. Only the
            // "requested" state gets a click action, which opens the pay detail.
            holder.cardviewPay.setVisibility(View.VISIBLE);

            // apply_pay 為 "1" 表示有申請加班費
            if (apply_pay.equals("1")){
                // 有申請加班費
                holder.cardviewPay.setCardBackgroundColor(Color.parseColor("#edfcff"));
                holder.imgPay.setImageResource(R.drawable.icon_approve);
                holder.tvPay.setText("有申請加班費");
                holder.tvPay.setTextColor(Color.parseColor("#1f5d83"));

                // Captures this row's uuid, so tapping the pay card opens the detail of the group
                // shown in this row.
                payOnClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestCompDetail("pay", uuid);
                    }
                };
            } else{
                // 無申請加班費
                holder.cardviewPay.setCardBackgroundColor(Color.parseColor("#dedede"));
                holder.imgPay.setImageResource(R.drawable.icon_unapprove);
                holder.tvPay.setText("無申請加班費");
                holder.tvPay.setTextColor(Color.parseColor("#898989"));
            }
        } else{
            // INVISIBLE rather than GONE keeps the card's space in the row, so the layout does not
            // shift between rows that have the pay card and rows that do not.
            holder.cardviewPay.setVisibility(View.INVISIBLE);
        }

        // The time card always opens the hours detail for this row's uuid.
        View.OnClickListener timeOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCompDetail("time", uuid);
            }
        };

        // Both listeners are assigned on every bind. A null payOnClick clears a listener left on a
        // recycled holder by an earlier row.
        holder.cardviewTime.setOnClickListener(timeOnClick);
        holder.cardviewPay.setOnClickListener(payOnClick);
    }

    /**
     * Shows the pay detail of one overtime group. Group totals go at the top. Each user gets a
     * block with hourly rate, pay and hours, and each date in it lists its non-zero hours per
     * rate. Missing numbers read as 0 through optInt, and missing arrays become empty.
     */
    @SuppressWarnings("deprecation")
    private void showCompPayDialog(JSONObject object){
        JSONArray users;
        int pay_total, pay_hour_user_count, pay_hour_total, hourly_rate, real_hours, pay_hours, cps_hours;

        LayoutInflater myInflater = LayoutInflater.from(this);
        @SuppressLint("InflateParams")
        final View v = myInflater.inflate(R.layout.dialog_leave_agent_comp_pay, null);

        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setCancelable(true);
        alertDialog.setView(v);

        final AlertDialog show = alertDialog.create();

        ImageView imgCancel = v.findViewById(R.id.img_cancel);
        TextView tvTotalPay = v.findViewById(R.id.tv_total_pay);
        TextView tvUserCount = v.findViewById(R.id.tv_user_count);
        TextView tvTotalHour = v.findViewById(R.id.tv_total_hour);
        // 加班明細
        LinearLayout linearData = v.findViewById(R.id.linear_data);

        // pay_total first holds the group total shown in the header. Inside the loop it is reused
        // for each user's own pay.
        pay_total = object.optInt("pay_total");
        pay_hour_user_count = object.optInt("pay_hour_user_count");
        pay_hour_total = object.optInt("pay_hour_total");

        if (object.has("users")){
            users = object.optJSONArray("users");
        }else{
            users = new JSONArray();
        }

        tvTotalPay.setText(String.format("合計申請費用 $%s", pay_total));
        tvUserCount.setText(String.valueOf(pay_hour_user_count));
        tvTotalHour.setText(String.valueOf(pay_hour_total));

        // One block per user. The block is added to the dialog only when that user's pay_total is
        // above 0, so users with no pay are left out.
        for (int i=0;i<users.length();i++){
            @SuppressLint("InflateParams")
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.item_leave_agent_comp_pay, null);
            TextView tvName = layout.findViewById(R.id.tv_name);
            TextView tvHourly = layout.findViewById(R.id.tv_hourly);
            TextView tvPay = layout.findViewById(R.id.tv_pay);
            // 加班資訊
            LinearLayout linearInfo = layout.findViewById(R.id.linear_info);
            TextView tvCpsHour = layout.findViewById(R.id.tv_cpshour);
            TextView tvPayHour = layout.findViewById(R.id.tv_payhour);

            JSONObject user = users.optJSONObject(i);
            String teaname = user.optString("teaname");

            pay_total = user.optInt("pay_total");
            hourly_rate = user.optInt("hourly_rate");

            JSONArray dates;
            if (user.has("dates")){
                dates = user.optJSONArray("dates");
            }else{
                dates = new JSONArray();
            }

            real_hours = user.optInt("real_hours");
            pay_hours = user.optInt("pay_hours");
            cps_hours = user.optInt("cps_hours");

            tvName.setText(teaname);
            tvHourly.setText(String.format("時薪 $%s", hourly_rate));
            tvPay.setText(String.format("$%s", pay_total));
            tvCpsHour.setText(String.format("補休 %s時", cps_hours));
            tvPayHour.setText(String.format("加班總時數 %s時", real_hours));

            // Each date can produce up to three lines, one per rate key, for the multipliers
            // listed at the same index in mults.
            for (int j=0;j<dates.length();j++){
                JSONObject date = dates.optJSONObject(j);
                String sdate = date.optString("date");

                String[] summits, mults;
                summits = new String[]{"pay_hour1", "pay_hour2", "pay_hour3"};
                mults = new String[]{"1倍", "1.34倍", "1.67倍"};
                // The date text is shown only on the first line actually added for a date. Later
                // lines hide it with INVISIBLE so the hour columns stay aligned. With pay_hour1 0,
                // pay_hour2 2 and pay_hour3 1, two lines appear, "2 1.34倍" with the date and "1
                // 1.67倍" without it.
                boolean onlyDate = true;
                for (int k=0;k<3;k++){
                    @SuppressLint("InflateParams")
                    LinearLayout linearItem = (LinearLayout) inflater.inflate(R.layout.item_leave_agent_comp_pay_info, null);

                    TextView tvDate = linearItem.findViewById(R.id.tv_date);
                    TextView tvHour = linearItem.findViewById(R.id.tv_hour);
                    TextView tvMult = linearItem.findViewById(R.id.tv_addition);

                    // Zero or missing hours skip the line entirely. The inflated view is simply
                    // not added.
                    int addHour = date.optInt(summits[k]);
                    // 0時不顯示
                    if (addHour > 0){
                        // 日期只出現一次
                        tvDate.setText(DateTools.formatDate(sdate, "YYY-MM-dd(E) 申請加班時數"));
                        tvHour.setText(String.valueOf(addHour));
                        tvMult.setText(mults[k]);
                        if (onlyDate){
                            onlyDate = false;
                        } else{
                            tvDate.setVisibility(View.INVISIBLE);
                        }
                        linearInfo.addView(linearItem);
                    }
                }
            }
            // 加班總費用大於0才新增
            if (pay_total > 0) linearData.addView(layout);
        }

        // The close icon dismisses the dialog, and tapping outside also closes it because the
        // dialog is cancelable.
        imgCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show.dismiss();
            }
        });
        show.show();
    }

    /**
     * Shows the hours detail of one overtime group. There is one block per requested date with its
     * time range, requested hours and counts of staff who did or did not work. For confirmed
     * dates, a collapsible list of each person's sign-in and actual times is added.
     */
    @SuppressWarnings("deprecation")
    private void showCompTimeDialog(JSONObject object){
        LayoutInflater myInflater = LayoutInflater.from(this);
        @SuppressLint("InflateParams")
        final View v = myInflater.inflate(R.layout.dialog_leave_agent_comp_time, null);

        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setCancelable(true);
        alertDialog.setView(v);

        final AlertDialog show = alertDialog.create();

        ImageView imgCancel = v.findViewById(R.id.img_cancel);
        // 加班單明細
        LinearLayout linearData = v.findViewById(R.id.linear_data);

        JSONArray dates;
        if (object.has("dates")){
            dates = object.optJSONArray("dates");
        }else{
            dates = new JSONArray();
        }

        // Each entry in "dates" becomes one block. An empty or missing array leaves the dialog
        // with only its close icon.
        for (int i=0;i<dates.length();i++){
            @SuppressLint("InflateParams")
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.item_leave_agent_comp_time, null);
            LinearLayout linear = layout.findViewById(R.id.linear);
            TextView tvDate = layout.findViewById(R.id.tv_date);
            TextView tvSum = layout.findViewById(R.id.tv_sum);
            TextView tvCount = layout.findViewById(R.id.tv_count);
            AlleTextView tvIcon = layout.findViewById(R.id.tv_icon);
            // 加班明細
            LinearLayout linearInfo = layout.findViewById(R.id.linear_info);

            JSONObject date = dates.optJSONObject(i);
            String sdate = date.optString("date");
            String shour = date.optString("_shour");
            String smin = date.optString("_smin");
            String ehour = date.optString("_ehour");
            String emin = date.optString("_emin");
            String req_hours = date.optString("req_hours");
            int yes = date.optInt("yes");
            int no = date.optInt("no");
            JSONArray users;
            if(date.has("users")){
                users = date.optJSONArray("users");
            }else{
                users = new JSONArray();
            }
            boolean confirmed = date.optBoolean("confirmed");

            // The date goes through DateTools, and the start and end come from the separate hour
            // and minute strings, so "09", "00", "12", "30" shows as "09:00-12:30".
            tvDate.setText(String.format("%s %s:%s-%s:%s", DateTools.formatDate(sdate, "YYY-MM-dd(E)"), shour, smin, ehour, emin));
            tvSum.setText(req_hours);
            tvCount.setText(String.format("實際加班 %s 人/未加班 %s 人", yes, no));

            // Only confirmed dates get per-person rows and the expand toggle. Unconfirmed dates
            // hide the arrow and get no click action.
            if (confirmed){
                for (int j=0;j<users.length();j++){
                    @SuppressLint("InflateParams")
                    LinearLayout linearItem = (LinearLayout) inflater.inflate(R.layout.item_leave_agent_comp_time_info, null);
                    TextView tvName = linearItem.findViewById(R.id.tv_name);
                    TextView tvRealTime = linearItem.findViewById(R.id.tv_realtime);
                    TextView tvSumI = linearItem.findViewById(R.id.tv_info_sum);
                    TextView tvSigntime = linearItem.findViewById(R.id.tv_signtime);

                    JSONObject user = users.optJSONObject(j);
                    String teaname = user.optString("teaname");
                    String real_hour = user.optString("real_hour");
                    String real_min = user.optString("real_min");
                    String sign_shour = user.optString("sign_shour");
                    String sign_smin = user.optString("sign_smin");
                    String sign_ehour = user.optString("sign_ehour");
                    String sign_emin = user.optString("sign_emin");
                    String real_shour = user.optString("real_shour");
                    String real_smin = user.optString("real_smin");
                    String real_ehour = user.optString("real_ehour");
                    String real_emin = user.optString("real_emin");
                    String sign_type = user.optString("sign_type");

                    String signstr;
                    // sign_type "1" means paper sign-in, shown as fixed text. Any other value
                    // shows the recorded sign-in and sign-out times.
                    if (sign_type.equals("1")){
                        signstr = "紙本簽到/紙本簽退";
                    }else{
                        signstr = String.format("%s:%s/%s:%s", sign_shour, sign_smin, sign_ehour, sign_emin);
                    }

                    tvName.setText(teaname);
                    tvRealTime.setText(String.format("%s:%s - %s:%s", real_shour, real_smin, real_ehour, real_emin));
                    tvSumI.setText(real_hour);
                    tvSigntime.setText(signstr);
                    linearInfo.addView(linearItem);
                }

                AlleTextView tvS;
                LinearLayout linearS;
                tvS = tvIcon;
                linearS = linearInfo;
                // Tapping the date header toggles the person list. When the arrow reads "▼", it
                // flips to "▲" and shows the list, and any other text flips it back to "▼" and
                // hides the list. The starting state therefore comes from the item layout.
                linear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (tvIcon.getText().toString().equals("▼")){
                            tvS.setText("▲");
                            linearS.setVisibility(View.VISIBLE);
                        }else{
                            tvS.setText("▼");
                            linearS.setVisibility(View.GONE);
                        }
                    }
                });
            } else{
                tvIcon.setVisibility(View.GONE);
            }
            linearData.addView(layout);
        }

        imgCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show.dismiss();
            }
        });
        show.show();
    }

    /**
     * Looks up the profile and list views. It must run after setContentView and before the adapter
     * is attached to recyclerView.
     */
    private void bindViews() {
        accountImg = findViewById(R.id.accountImg);
        positionText = findViewById(R.id.positionText);
        nameText = findViewById(R.id.nameText);
        sexText = findViewById(R.id.sexText);
        recyclerView = findViewById(R.id.recyclerView);
    }

    /**
     * Rebuilds the adapter list as one header followed by every reply element in order. The
     * header's total is the number of reply elements, so the header itself is not counted.
     * getJSONObject throws if an element is not an object, and that exception passes out of
     * onResultArray.
     */
    private void showListData(JSONArray list)throws JSONException{
        List<JSONObject> listData = new ArrayList<>();

        JSONObject header = new JSONObject();
        header.put("total", list.length());
        // The header title follows type. With an unknown type, no "header" key is put, and
        // getItemViewType would then treat this entry as an ordinary row.
        switch (type){
            case "duty":
                header.put("header", "值班單簽核");
                break;
            case "comp":
                header.put("header", "加班單簽核");
                break;
            case "comp2":
                header.put("header", "加班時數簽核");
                break;
        }

        listData.add(header);

        for (int i=0;i<list.length();i++){
            JSONObject item = list.getJSONObject(i);
            listData.add(item);
        }
        adapter.setItems(listData);
    }

    /**
     * Hands the URL and target name to DownloadUtil. Completion is reported through
     * onDownloadResult, which this activity implements.
     */
    private void startDownload(String url, String fileName){
        DownloadUtil.downloadToStorage(this, url, fileName);
    }

    /**
     * Error path of the API listener. It closes the progress dialog and shows the message text
     * after its first ':', for example "E12:not allowed" becomes "not allowed". A message without
     * ':' is shown whole, because indexOf returns -1. With no message key, the unknown-error
     * string is shown.
     */
    @Override
    public void onResult(JSONObject para, String ApiName){
        try {
            progressDialog.dismiss();
            String failMsg;
            String msg;

            if (para.has("message")) {
                msg = para.getString("message");
            } else {
                msg = getString(R.string.unkoown_error);
            }
            failMsg = msg.substring(msg.indexOf(":")+1);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NewLeaveAgentCompApprove.this);
            alertDialogBuilder.setTitle(R.string.error);
            alertDialogBuilder.setMessage(failMsg).setPositiveButton(R.string.confirm,null).show();

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Success path of the API listener. It closes the progress dialog, then branches on the
     * ApiName given when the request was sent. List replies refill the adapter, sign replies
     * either show the server message or reload, detail replies open a dialog with the "gp" object
     * (empty if missing), and download replies start the file transfer.
     */
    @Override
    public void onResultArray(JSONArray para, String ApiName, JSONObject extra)throws JSONException{
        String msg;
        AppLog.debug(tag, "ApiName = "+ApiName + " para = " + para + " extra = " + extra);
        progressDialog.dismiss();
        switch (ApiName){
            case "getDuty":
                // 列出所有值班單
                showListData(para);
                break;
            case "setDuty":
                msg = extra.optString("message");
                if (!StringUtil.isBlank(msg)){
                    showErrorDialog(getString(R.string.error), msg);
                }else{
                    // A blank message means the sign action succeeded, so onResume is called to
                    // request the list again and drop the signed slip from view.
                    onResume();
                }
                break;
            case "getComp":
                // 列出所有加班單
                showListData(para);
                break;
            case "setComp":
                // 核准加班單
                msg = extra.optString("message");
                if (!StringUtil.isBlank(msg)){
                    showErrorDialog(getString(R.string.error), msg);
                }else{
                    onResume();
                }
                break;
            case "setComp2":
                msg = extra.optString("message");
                if (!StringUtil.isBlank(msg)){
                    showErrorDialog(getString(R.string.error), msg);
                }else{
                    onResume();
                }
                break;
            // The suffix chosen in requestCompDetail decides the dialog: "pay" opens the pay
            // breakdown and "time" opens the hours breakdown.
            case "getCompDetail_pay":
                JSONObject gp;
                if (extra.has("gp")){
                    gp = extra.optJSONObject("gp");
                }else{
                    gp = new JSONObject();
                }
                showCompPayDialog(gp);
                break;
            case "getCompDetail_time":
                JSONObject gp2;
                if (extra.has("gp")){
                    gp2 = extra.optJSONObject("gp");
                }else{
                    gp2 = new JSONObject();
                }
                showCompTimeDialog(gp2);
                break;
            case "getDownload":
                String fid = "";
                if (extra.has("uuid")){
                    fid = extra.getString("uuid");
                }
                // The binary endpoint is addressed by the uuid in the reply. With no uuid, the id
                // part stays "" and the URL ends at ".../binary/".
                String url = new StringBuilder().append(appGlobals.getTargetUrlBase()).append("/oauth_download/service/binary/").append(fid).toString();
                // Uses the fileName field set by the last attachment tap as the saved name.
                startDownload(url, fileName);
                break;
        }
    }

    /**
     * Called when a download finishes. The toast and the file opening are posted with
     * runOnUiThread so they run on the main thread, whichever thread delivers the callback.
     */
    @Override
    public void onDownloadResult(JSONObject jobj, String path) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(NewLeaveAgentCompApprove.this, "下載完成", Toast.LENGTH_LONG).show();
                AppLog.debug(tag, "path = " + path);
                // From Android 10 (Q) on, the path is parsed as a Uri and opened that way. Older
                // versions convert it to a File first, and an IOException there is only printed
                // after the toast has shown.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                    final Uri uri = Uri.parse(path);
                    FileUtil.openUri(NewLeaveAgentCompApprove.this, uri);
                }else{
                    try {
                        final File file = FileUtil.toFile(path);
                        FileUtil.openFile(NewLeaveAgentCompApprove.this, file);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Error dialog that cannot be closed by back or by tapping outside. Only its confirm button
     * closes it. It is used for server messages returned by sign actions.
     */
    private void showErrorDialog(String title, String message){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NewLeaveAgentCompApprove.this);
        alertDialogBuilder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null).show();
    }

    /**
     * Closes the activity. It is reached through the back arrow.
     */
    public void finishPage(){
        this.finish();
    }
}
