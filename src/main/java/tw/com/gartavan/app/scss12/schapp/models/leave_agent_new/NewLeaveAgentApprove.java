/*
 * Shows the signed-in user's pending leave requests in a list, lets them approve or return each
 * one singly or approve several in a batch, and opens the attachments on a request. onCreate sets
 * the layout and calls initData. initData binds the views, builds the navigation bar, fills the
 * profile header, requests the pending list and the deny-memo setting, and attaches
 * LeaveListAdapter. Responses come back through onResultArray, keyed by apiName: the list rebuilds
 * leaveList, approval results toast and reload, and the getReqleave and getReqleaveDownload
 * branches lead into a file download that onDownloadResult opens. The methods share leaveList
 * (whose isBatch flags hold the batch selection), batchMode with its two counters, fileKey and
 * downloadFileName (set before a download request), and one progressDialog field that requests
 * show and callbacks dismiss.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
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

import app.core2.AccountManager;
import app.core2.PrefsHelper;

import app.api.LeaveAgentApi;
import app.listener.UploadResultListener;

import base.BaseActivity;

import app.core.AppGlobals;
import app.core.AppLog;

import app.date.DateTools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import helper.ApiResultHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import user.ConfigItem;
import user.UserInfo;

import app.download.DownloadCallback;
import app.download.DownloadUtil;
import app.download.FileUtil;

/**
 * Passes itself as the listener to every LeaveAgentApi it creates, so API results arrive in
 * onResult or onResultArray. It is also the DownloadCallback, so finished downloads arrive in
 * onDownloadResult.
 */
public class NewLeaveAgentApprove extends BaseActivity implements UploadResultListener, DownloadCallback {

    /**
     * Keeps the text after the last dot of the class name, e.g. "a.b.NewLeaveAgentApprove" becomes
     * "NewLeaveAgentApprove", and uses it as the log tag in AppLog.debug calls.
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    /**
     * Supplies the target URL base and the access token for every request, and the base for the
     * profile photo URL; assigned at the start of initData.
     */
    private AppGlobals session;

    /**
     * Current account, which supplies the teacher id, position id and name. These go into the list
     * request, into approval requests and into the memo text that submitApprove builds.
     */
    private UserInfo userInfo;

    // view
    private LinearLayout applicationLayout;
    private RoundedImageView accountImage;
    private AlleTextView positionText, nameText, sexText;
    /**
     * Bar that starts a batch approval; toggleBatchMode shows it while batchMode is true and hides
     * it otherwise, and its click opens showBatchApproveDialog.
     */
    private LinearLayout approveLayout;

    private RecyclerView recyclerView;
    /**
     * After setItems this adapter holds the same List object as leaveList, so isBatch flags
     * written through either one are seen by both.
     */
    private LeaveListAdapter adapter;

    /**
     * Single shared dialog: request methods show it, and onResult and onResultArray dismiss
     * whatever instance the field holds at that moment. The attachment click handlers replace it
     * with a new instance.
     */
    private ProgressDialog progressDialog;
    /**
     * Filled from the check_memo_require response; until that response arrives it stays false, so
     * a reject dialog opened earlier has no memo box.
     */
    private boolean memoRequiredWhenDeny = false;
    /**
     * Sent as file_key by downloadAttachment, so click handlers set it to "1", "2", "3" or one of
     * the go_abroad_* keys before the request goes out.
     */
    private String fileKey = "0";
    /**
     * File name handed to downloadFile when the getReqleaveDownload result arrives; click handlers
     * set it together with fileKey.
     */
    private String downloadFileName = "";
    /**
     * Permission of the "app-staff-attendance" program, or "0" when that program is not found;
     * together with applyRevokeSetting it decides whether an item shows its delete card.
     */
    private String attendanceMode;

    // leaveList
    private final String[] cardColors = new String[] {"#24BB9D", "#8186E2", "#474b90", "#D1475C", "#88b266", "#88b266", "#82EEE0",
            "#CCCCFF", "#89B1B1", "#78ADD8", "#EA95BB", "#9BB957", "#88b2d2", "#C9B16B", "#73bdff", "#FD7C6A","#9F95DB", "#FFBB2F",
            "#73bdff", "#88b266", "#474b90", "#88b266", "#FD7C6A", "#666699", "#4B7272", "#E270A4", "#637832", "#81613D", "#2D5A88", "#6666CC", "#FFBB2F", "#CC66FF", "#FF9E1C"};

    //批次審核
    private TextView batchButtonText;
    /**
     * When true, rows show checkboxes instead of layout1, attachment clicks are ignored, and the
     * approve bar is visible.
     */
    private boolean batchMode = false;
    /**
     * Number of approvals sent by the current batch; incremented once per submitted item in the
     * batch confirm listener.
     */
    private int batchTotal = 0;
    /**
     * Number of approve_result responses counted while in batch mode; when it equals batchTotal,
     * toggleBatchMode ends the batch.
     */
    private int batchDone = 0;
    /**
     * Index 0 holds a local header object {"header":1,"total":n}, and the rest are server records
     * in response order. isBatch is a flag this screen adds to the records; the raw List type is
     * why reads cast to JSONObject.
     */
    private List leaveList = new ArrayList<>();
    /**
     * Maps a request's req_supply code to its display text; a code with no entry reads back as ""
     * through optString.
     */
    private JSONObject supplyNames = new JSONObject();


    /**
     * Confirmation dialog for approving every row currently flagged isBatch; confirming sends one
     * approval per flagged row, and cancelling sends nothing.
     */
    private void showBatchApproveDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with no parent, so the root's layout params are dropped and the dialog sizes
        // the view; the same layout serves the single-item dialog.
        View view = inflater.inflate(R.layout.activity_new_leave_agent_approve_dialog, null);

        // 建立 Dialog 建造器
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // 綁定 Dialog 標題與內容
        builder.setCancelable(true);
        builder.setView(view);

        // 使用 dialog 綁定 layout
        ImageView approveImage = view.findViewById(R.id.approveImg);
        AlleTextView titleText = view.findViewById(R.id.titleText);
        EditText memoEdit = view.findViewById(R.id.memoEdit);
        AlleTextView contentText = view.findViewById(R.id.contentText);
        LinearLayout cancelLinear = view.findViewById(R.id.cancelLinear);
        LinearLayout confirmLinear = view.findViewById(R.id.confirmLinear);
        ImageView confirmImage = view.findViewById(R.id.confirmImg);
        AlleTextView confirmText = view.findViewById(R.id.confirmText);

        // 建立 Dialog
        final AlertDialog dialog = builder.create();

        // 設定內容參數
        // 取得批次核准名單
        String applicantNames = "";
        // Builds the name list from flagged rows and skips the header by its "header" key. With
        // two rows flagged, the text is "、「p1 n1」、「p2 n2」" before the next line trims it.
        for (Object item : leaveList) {
            JSONObject obj = (JSONObject) item;
            String posName = obj.optString("posname");
            String teaName = obj.optString("teaname");
            if (obj.optBoolean("isBatch") && !obj.has("header")) {
                applicantNames = applicantNames.concat(String.format("、「%s %s」", posName, teaName));
            }
        }
        // Drops the one leading 、 separator; when nothing is flagged the string stays empty and
        // the prompt shows no names.
        if (!applicantNames.equals("")) applicantNames = applicantNames.substring(1);
        approveImage.setImageResource(R.drawable.icon_approve);
        titleText.setText("批次假單核准");
        // Batch approval sends no memo of its own; submitApprove writes the approval memo for type
        // "1".
        memoEdit.setVisibility(View.GONE);
        contentText.setText(String.format("是否要批次核准%s假單", applicantNames));
        contentText.setVisibility(View.VISIBLE);
        confirmText.setText("確認核准");
        confirmText.setTextColor(Color.parseColor("#2196f3"));

        // 添加 Button 監聽器
        cancelLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        confirmLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Walks the whole list and submits only rows with isBatch true and no "header"
                // key. If none are flagged, no request is sent, batchTotal stays 0 and batch mode
                // remains on after the dialog closes.
                Iterator iterator = leaveList.iterator();
                while (iterator.hasNext()) {
                    JSONObject object = (JSONObject) iterator.next();

                    // para
                    String id = object.optString("id");
                    String order = object.optString("order");
                    String revokeApplyStatus = object.optString("revoke_apply_status");

                    // 審核判斷
                    if  (object.optBoolean("isBatch") && !object.has("header")) {
                        // Counted before each submit so that approve_result can compare its own
                        // count against this total and leave batch mode after the last response.
                        batchTotal += 1;
                        // 送出 api
                        submitApprove(revokeApplyStatus, id, "1", order, "");
                    }
                }

                dialog.dismiss();
            }
        });

        // 顯示顯示框
        dialog.show();
    }

    /**
     * Dialog for one request; action "approve" or "reject" sets the icon, texts and colour, and
     * the confirm listener sends the matching result. Any other action leaves the layout's default
     * texts and sends nothing.
     */
    private void showApproveDialog(JSONObject object, final String action) {
        // 構建對話框
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.activity_new_leave_agent_approve_dialog, null);

        // 建立 Dialog 建造器
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // 綁定 Dialog 標題與內容
        builder.setCancelable(true);
        builder.setView(view);

        // 使用 dialog 綁定 layout
        ImageView approveImage = view.findViewById(R.id.approveImg);
        AlleTextView titleText = view.findViewById(R.id.titleText);
        EditText memoEdit = view.findViewById(R.id.memoEdit);
        AlleTextView contentText = view.findViewById(R.id.contentText);
        LinearLayout cancelLinear = view.findViewById(R.id.cancelLinear);
        LinearLayout confirmLinear = view.findViewById(R.id.confirmLinear);
        ImageView confirmImage = view.findViewById(R.id.confirmImg);
        AlleTextView confirmText = view.findViewById(R.id.confirmText);

        // 設定內容參數
        String teaName = object.has("teaname") ? object.optString("teaname") : "";
        // Missing keys fall back to "", and these values are captured by the confirm listener
        // below, so later changes to the object do not affect this dialog.
        String id = object.has("id") ? object.optString("id") : "";
        String order = object.has("order") ? object.optString("order") : "";
        String revokeApplyStatus = object.optString("revoke_apply_status", "");
        switch (action) {
            case "approve":
                approveImage.setImageResource(R.drawable.icon_approve);
                titleText.setText(String.format("%s 假單核准", teaName));
                memoEdit.setVisibility(View.GONE);
                contentText.setText("是否要核准此假單");
                contentText.setVisibility(View.VISIBLE);
                confirmText.setText("確認核准");
                confirmText.setTextColor(Color.parseColor("#2196f3"));
                break;
            case "reject":
                approveImage.setImageResource(R.drawable.icon_not_approve);
                confirmText.setText("確認退回");
                confirmText.setTextColor(Color.parseColor("#ff5252"));
                // When the setting requires a reason, the memo box replaces the question text and
                // the title asks for the reason.
                if (memoRequiredWhenDeny) {
                    titleText.setText(String.format("%s 假單退回事由", teaName));
                    memoEdit.setVisibility(View.VISIBLE);
                    contentText.setVisibility(View.GONE);
                } else {
                    titleText.setText(String.format("%s 假單退回", teaName));
                    memoEdit.setVisibility(View.GONE);
                    contentText.setText("是否要退回此假單");
                    contentText.setVisibility(View.VISIBLE);
                }

                break;
        }

        // 建立 Dialog
        final AlertDialog dialog = builder.create();

        // 添加 Button 監聽器
        cancelLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        confirmLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 審核判斷
                switch (action) {
                    case "approve":
                        // 送出 api
                        submitApprove(revokeApplyStatus, id, "1", order, "");
                        break;
                    case "reject":

                        // Checks for exactly "", so whitespace passes. When no reason is required,
                        // the memo box is hidden and its empty text lets submitApprove substitute
                        // its default return memo.
                        if (memoRequiredWhenDeny && memoEdit.getText().toString().equals("")) {
                            Toast.makeText(NewLeaveAgentApprove.this, "事由不得為空", Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            // 送出 api
                            submitApprove(revokeApplyStatus, id, "2", order, memoEdit.getText().toString());
                        }
                        break;
                }

                // Dismisses after the switch runs, except when a reason is required and left
                // empty: then the toast shows, the dialog stays open and no request is sent.
                dialog.dismiss();
            }
        });

        // 顯示顯示框
        dialog.show();
    }

    // Util
    private void initData() {
        session = AppGlobals.getInstance();
        userInfo = AccountManager.getInstance(this).getCurrentUser();
        // Must run before setBatchButtonListener, which attaches a listener to approveLayout, and
        // before the profile fields below are filled.
        bindViews();
        setupNavigationBar();
        setBatchButtonListener();

        // Any exception while filling the profile header is printed and swallowed, so the list and
        // settings requests below still run.
        try {
            positionText.setText(userInfo.getPosName() == null ? "" : userInfo.getPosName());
            nameText.setText(userInfo.getName() == null ? "" : userInfo.getName());
            String picPath = userInfo.getPhotoPath();
            // An empty photo path skips Glide and leaves the image the layout already shows;
            // otherwise the path is appended to the target URL base.
            if (!"".equals(picPath)) {
                String picUrl = session.getTargetUrlBase() + picPath;
                AppLog.debug(tag, "picurl = " + picUrl);
                // If loading fails, Glide shows icon_account_default instead.
                Glide.with(this)
                        .load(picUrl)
                        .error(R.drawable.icon_account_default)
                        .into(accountImage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Looked up from stored program configs; the result feeds the delete-card rule in
        // onBindViewHolder.
        ConfigItem item = PrefsHelper.getInstance(this).findProgram("app-staff-attendance");
        attendanceMode = item == null ? "0" : item.getPermission();

        // 載入待審清單
        loadApproveList();

        // 載入請假設定
        loadLeaveSettings();

        // progressDialog
        progressDialog = new ProgressDialog(this);
        // Shown while the list and settings requests are outstanding; the first callback to reach
        // onResultArray or onResult dismisses it.
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        // supplyNames
        supplyNames = ApiResultHelper.getSupplyNames();

        // Adapter
        adapter = new LeaveListAdapter(this);
        // The adapter starts with an empty list; updateLeaveList fills it when the approve_list
        // response arrives.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Back-button target, bound as a lambda in setupNavigationBar.
     */
    private void onBackClicked(View v){
        closePage();
    }
    /**
     * Navigation-bar text button target; switches between normal and batch mode.
     */
    private void onBatchToggleClicked(View v){
        toggleBatchMode();
    }

    // 請假單撤銷申請
    private void showCancelDialog(JSONObject object) {

        // Revocation dialog for one request. Confirm sends deleteLeave only when the reason is not
        // blank; jsoup's isBlank treats whitespace-only text as blank, and the dialog then stays
        // open. The id is read with optInt, which gives 0 when missing or not numeric.
        LayoutInflater deleteLeaveDialogInflater = LayoutInflater.from(this);
        AlertDialog.Builder deleteLeaveDialogBuilder = new AlertDialog.Builder(this);
        View deleteLeaveDialogView = deleteLeaveDialogInflater.inflate(R.layout.dialog_leave_agent_req_del, null);

        deleteLeaveDialogBuilder.setCancelable(true);

        deleteLeaveDialogBuilder.setView(deleteLeaveDialogView);
        final AlertDialog deleteLeaveDialog = deleteLeaveDialogBuilder.create();

        EditText edit_reason = deleteLeaveDialogView.findViewById(R.id.edit_reason);
        CardView cancelCard = deleteLeaveDialogView.findViewById(R.id.cardview_cancel);
        CardView confirmCard = deleteLeaveDialogView.findViewById(R.id.cardview_confirm);
        cancelCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteLeaveDialog.dismiss();
            }
        });
        confirmCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String reason = edit_reason.getText().toString();
                if (!StringUtil.isBlank(reason)) {
                    deleteLeave(object.optInt("id"), reason);
                    deleteLeaveDialog.dismiss();
                }
            }
        });

        deleteLeaveDialog.show();
    }


    // 檔案下載相關
    @Override
    public void onDownloadResult(JSONObject responseJson, final String path) {

        // Posts the work to the UI thread, so the toast and the file-opening intent run there
        // whatever thread calls back.
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {

                        Toast.makeText(NewLeaveAgentApprove.this, "下載完成",Toast.LENGTH_LONG).show();
                        AppLog.debug(tag, "path = " + path);
                        // 後續動作
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                            // Android 10 以上以 content Uri 開啟檔案
                            Uri fileUri = Uri.parse(path);
                            FileUtil.openUri(NewLeaveAgentApprove.this, fileUri);
                        } else {
                            // 較舊版本以 File 開啟檔案
                            try {
                                File file = FileUtil.toFile(path);
                                FileUtil.openFile(NewLeaveAgentApprove.this, file);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
        );
    }

    // api callback
    @Override
    public void onResult(JSONObject resultObj, String tagName) {
        // Generic failure handler: it dismisses the progress dialog and shows the server message
        // in an error dialog.
        try {
            progressDialog.dismiss();

            // 校驗 回應
            // get message
            String msg = resultObj.has("message") ? resultObj.getString("message") : getString(R.string.unkoown_error);
            // Keeps the text after the first colon, e.g. "E01:timeout" becomes "timeout"; with no
            // colon, indexOf gives -1 and substring(0) keeps the whole message.
            msg = msg.substring(msg.indexOf(":") + 1);

            // 函數回應提示
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(msg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResultArray(JSONArray para, String apiName, JSONObject extra) throws JSONException {
        // Dispatches on apiName; the shared progress dialog is dismissed first for every name,
        // including names with no case below.
        AppLog.debug(tag, "ApiName = " + apiName + " para = " + para + " extra = " + extra);

        progressDialog.dismiss();

        switch (apiName) {
            case "approve_list":
                updateLeaveList(para);
                break;
            case "check_memo_require":
                // An empty array leaves memoRequiredWhenDeny unchanged; a missing config object or
                // key reads as false.
                if (para.length() == 0) break;
                try {
                    JSONObject setting = para.getJSONObject(0);

                    JSONObject config = setting.has("config") ? setting.getJSONObject("config") : new JSONObject();

                    boolean b = config.optBoolean("is_memo_necessary_when_deny_reqleave");
                    memoRequiredWhenDeny = b;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "getReqleaveDownload":
                // The uuid comes from extra, not para; when it is missing the URL ends in
                // "/binary/" with nothing after it. The file is saved under the name the click
                // handler stored earlier.
                String uuid = extra.has("uuid") ? extra.getString("uuid") : "";
                String url = session.getTargetUrlBase() + "/oauth_download/service/binary/" + uuid;
                downloadFile(url, this.downloadFileName);
                break;
            case "getReqleave":
                if (para.length() == 0) break;
                JSONObject reqleave = para.getJSONObject(0);
                String eid = reqleave.has("eid") ? reqleave.getString("eid") : "";
                downloadAttachment(eid);
                break;
            case "approve_result":
                // Despite the variable name, this is a JSONObject: the first element, or an empty
                // object. A missing "value" reads as 0 and takes the failure path.
                JSONObject JSONArray = (para.optJSONObject(0) == null) ? new JSONObject() : para.optJSONObject(0);
                int result = JSONArray.optInt("value");
                // Toast
                boolean isSuccess = extra.optBoolean("is_success");
                if (result == 1) {
                    Toast.makeText(this, R.string.leave_agent_update_success, Toast.LENGTH_SHORT).show();
                } else {
                    // A failed result shows an error dialog only when extra reports is_success
                    // true; an empty message becomes "假單審核失敗". With is_success false, nothing is
                    // shown.
                    if (isSuccess) {
                        String errmsg = extra.has("message") ? extra.getString("message") : "";
                        errmsg = errmsg.equals("") ? "假單審核失敗" : errmsg;
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.error)
                                .setMessage(errmsg)
                                .setPositiveButton(R.string.confirm, null)
                                .show();
                    }
                }
                // Batch mode ends once every submitted approval has come back, whatever its value.
                // batchDone counts results, and batchTotal counts submissions. Toggling
                // flips batchMode to false before the check below, so the last batch result also
                // reloads the list.
                if (batchMode) batchDone += 1;
                if (batchTotal == batchDone && batchMode) {
                    toggleBatchMode();
                }
                // Outside batch mode, each result, success or not, reloads the pending list;
                // during a batch, reloads wait until toggleBatchMode has ended it.
                if (!batchMode) {
                    //重新整理待審清單
                    loadApproveList();
                }

                break;
            case "setDel":
                JSONObject obj = para.optJSONObject(0);
                // A value above 0 counts as a successful revocation request and reloads the list;
                // otherwise the branch exits with no message.
                int execute = obj.optInt("value", 0);
                if  (execute > 0) {
                    Toast.makeText(this, "申請註銷成功", Toast.LENGTH_SHORT).show();
                    loadApproveList();
                } else {
                    break;
                }
                break;
                

        }
    }


    // UI method
    public void toggleBatchMode() {
        // 每次切換時歸零
        batchMode = ! batchMode;
        // Resets both counters on entry and on exit, and clears isBatch on every row, so each
        // batch starts with nothing selected. Called from the navigation button and from
        // approve_result when the last batch response is counted.
        batchTotal = 0;
        batchDone = 0;
        for (Object item : leaveList) {
            JSONObject jsonObject = (JSONObject)item;
            try {
                jsonObject.put("isBatch", false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Rebinds every row, so checkboxes, layout1 and the header checkbox follow the new mode.
        adapter.setItems(leaveList);
        if (batchMode) {
            batchButtonText.setText("取消");
            approveLayout.setVisibility(View.VISIBLE);
        } else {
            batchButtonText.setText("批次審核");
            approveLayout.setVisibility(View.GONE);
        }
    }

    // RecyclerView adapters
    public class LeaveListAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        /**
         * setItems stores the caller's List reference, not a copy, so this is leaveList itself
         * after updateLeaveList or toggleBatchMode.
         */
        private List items = new ArrayList<>();

        public LeaveListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        // convenience methods
        @Override
        public int getItemCount() { return items.size(); }
        @Override
        public int getItemViewType(int position) {
            // Rows with a "header" key use view type 1, and all others use 0; onCreateViewHolder
            // and onBindViewHolder branch on these two values.
            JSONObject object = (JSONObject)items.get(position);
            return object.has("header") ? 1 : 0;
        }

        public void refresh() {
            // Rebinds every row after a checkbox changes, so the header's select-all state is
            // recomputed from the flags.
            this.notifyDataSetChanged();
        }

        public void setItems(List list) {
            this.items = list;
            this.notifyDataSetChanged();
        }

        /**
         * Looks up each child view once per inflated row. Because holders are recycled, the bind
         * code sets visibility for every optional section on each bind.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            AlleTextView classNameText, typeText; CardView typeCardView;
            AlleTextView timeText;
            AlleTextView reasonTitleText, reasonText, placeTitleText, placeText;
            AlleTextView altText1, altNameText, altText2; CardView cardView2;
            CardView deleteCardView;
            AlleTextView altText, holdText1, holdNameText, holdText2, supplyTitleText, supplyText, memoTitleText, memoText;
            LinearLayout file1Layout, file2Layout, file3Layout; AlleTextView file1Text, file2Text, file3Text;
            LinearLayout layout1, rejectLayout, approveButtonLayout;
            AlleTextView totalText;
            CheckBox checkBox;
            //事實發生日
            LinearLayout truedateLayout; AlleTextView truedateTitleText, truedateText;
            // 國外出差
            LinearLayout abroadLayout, signoffLayout;
            // 動態登錄
            LinearLayout macLayout; AlleTextView macRegStatusText, macRegShotText, macReportText;
            AlleTextView abroadDateText, abroadPlaceText, abroadCityText, abroadConnectText, abroadFileText;
            AlleTextView delStatusText;
            // 國內外出差補休與費用
            AlleTextView publicToRestText, roadToRestText, publicToPayText;

            ItemViewHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                classNameText = itemView.findViewById(R.id.classNameText);
                typeCardView = itemView.findViewById(R.id.cardView1);
                typeText = itemView.findViewById(R.id.typeText);
                timeText = itemView.findViewById(R.id.timeText);
                reasonTitleText = itemView.findViewById(R.id.reason_titleText);
                reasonText = itemView.findViewById(R.id.reasonText);
                placeTitleText = itemView.findViewById(R.id.place_titleText);
                placeText = itemView.findViewById(R.id.placeText);
                altText1 = itemView.findViewById(R.id.altText1);
                altNameText = itemView.findViewById(R.id.altNameText);
                altText2 = itemView.findViewById(R.id.altText2);
                cardView2 = itemView.findViewById(R.id.cardView2);
                deleteCardView = itemView.findViewById(R.id.cardview_del);
                altText = itemView.findViewById(R.id.altText);
                holdText1 = itemView.findViewById(R.id.holdText1);
                holdNameText = itemView.findViewById(R.id.holdNameText);
                holdText2 = itemView.findViewById(R.id.holdText2);
                supplyTitleText = itemView.findViewById(R.id.supply_titleText);
                supplyText = itemView.findViewById(R.id.supplyText);
                memoTitleText = itemView.findViewById(R.id.memo_titleText);
                memoText = itemView.findViewById(R.id.memoText);
                file1Layout = itemView.findViewById(R.id.file1Layout);
                file1Text = itemView.findViewById(R.id.file1Text);
                file2Layout = itemView.findViewById(R.id.file2Layout);
                file2Text = itemView.findViewById(R.id.file2Text);
                file3Layout = itemView.findViewById(R.id.file3Layout);
                file3Text = itemView.findViewById(R.id.file3Text);
                layout1 = itemView.findViewById(R.id.layout_1);
                rejectLayout = itemView.findViewById(R.id.reject);
                approveButtonLayout = itemView.findViewById(R.id.approve);
                totalText = itemView.findViewById(R.id.total);
                checkBox = itemView.findViewById(R.id.checkBox);
                // 事實發生日
                truedateLayout = itemView.findViewById(R.id.linear_truedate);
                truedateTitleText = itemView.findViewById(R.id.tv_truedate_title);
                truedateText = itemView.findViewById(R.id.tv_truedate);
                // 國外出差
                abroadLayout = itemView.findViewById(R.id.linear_abroad);
                signoffLayout = itemView.findViewById(R.id.linear_signoff);
                // 動態登錄
                macLayout = itemView.findViewById(R.id.linear_mac);
                macRegStatusText = itemView.findViewById(R.id.tv_mac_reg_status);
                macRegShotText = itemView.findViewById(R.id.tv_mac_reg_shot);
                macReportText = itemView.findViewById(R.id.tv_mac_report);
                abroadDateText = itemView.findViewById(R.id.tv_abroad_date);
                abroadPlaceText = itemView.findViewById(R.id.tv_abroad_place);
                abroadCityText = itemView.findViewById(R.id.tv_abroad_city);
                abroadConnectText = itemView.findViewById(R.id.tv_abroad_connect);
                abroadFileText = itemView.findViewById(R.id.tv_abroad_file);
                // 註銷狀態
                delStatusText = itemView.findViewById(R.id.tv_del_status);
                // 國內外出差補休與費用
                publicToRestText = itemView.findViewById(R.id.tv_public_to_rest);
                roadToRestText = itemView.findViewById(R.id.tv_road_to_rest);
                publicToPayText = itemView.findViewById(R.id.tv_public_to_pay);
            }
        }
        /**
         * The icon and title ids are resolved through com.youth.banner.R and must exist in the
         * header layout for these lookups to find views.
         */
        class HeaderViewHolder extends RecyclerView.ViewHolder {
            ImageView iconView;
            AlleTextView titleText, totalText;
            CardView cardView;
            CheckBox checkBox;
            HeaderViewHolder(View itemView) {
                super(itemView);
                iconView = itemView.findViewById(com.youth.banner.R.id.icon);
                titleText = itemView.findViewById(com.youth.banner.R.id.title);
                cardView = itemView.findViewById(R.id.cardView);
                totalText = itemView.findViewById(R.id.totalText);
                checkBox = itemView.findViewById(R.id.checkBox);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView;

            // Type 1 inflates the header layout and any other type inflates the request card;
            // inflating with attachToRoot false leaves adding the view to RecyclerView.
            if (viewType == 1) {
                // header
                itemView = inflater.inflate(R.layout.activity_new_leave_agent_list_header, parent, false);
                return new HeaderViewHolder(itemView);
            } else {
                // item
                itemView = inflater.inflate(R.layout.activity_new_leave_agent_approve_list, parent, false);
                return new ItemViewHolder(itemView);
            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder_, final int position) {

            // The header branch draws the count and the select-all box, and the other branch draws
            // one request card and wires its buttons.
            int type = getItemViewType(position);
            JSONObject object = (JSONObject)items.get(position);

            if (type == 1) {
                HeaderViewHolder holder = (HeaderViewHolder)holder_;

                // set totalText
                int total = object.optInt("total");
                holder.iconView.setImageResource(R.drawable.icon_approve);
                holder.titleText.setText("簽核假單");
                holder.cardView.setVisibility(View.VISIBLE);
                // Shows the record count stored in the header by updateLeaveList, e.g. 5 records
                // gives "共5筆".
                holder.totalText.setText(String.format("共%d筆", total));

                // 批次勾選
                if (batchMode) {
                    // The select-all box is checked only if no non-header row has isBatch false.
                    // With 3 rows and 2 flagged it is unchecked; with no rows it is checked.
                    holder.checkBox.setVisibility(View.VISIBLE);
                    // 檢查表頭批次提交是否全選
                    boolean isHeaderBatch = true;
                    for (Object object1 : this.items) {
                        JSONObject child = (JSONObject)object1;
                        AppLog.debug(tag, "object1 = " + child);
                        if (child.optBoolean("isBatch") == false && !child.has("header")) {
                            isHeaderBatch = false;
                        }
                    }
                    AppLog.debug(tag, "isHeaderBatch = " + isHeaderBatch);
                    holder.checkBox.setChecked(isHeaderBatch);
                } else {
                    holder.checkBox.setVisibility(View.GONE);
                }

                // Copies the box's state to every list element, the header included; other code
                // ignores the header's flag because it filters on "header".
                holder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        for (Object object1 : items) {
                            JSONObject child = (JSONObject)object1;
                            try {
                                child.put("isBatch", holder.checkBox.isChecked());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        refresh();
                    }
                });

            } else {
                // Any JSONException while reading fields stops binding this card at that point;
                // the catch at the end prints it.
                ItemViewHolder holder = (ItemViewHolder)holder_;

                try {
                    // get object attribute
                    String id = object.has("id") ? object.getString("id") : "";
                    String reqposId = object.has("posname") ? object.getString("posname") : "";
                    String teaname = object.has("teaname") ? object.getString("teaname") : "";
                    String reqclassifyName = object.has("reqclassify_name") ? object.getString("reqclassify_name") : "";
                    String clockType = object.has("c14") ? object.optString("c14") : "";
                    String leaveType = object.has("reqclassify_no") ? object.getString("reqclassify_no") : "0";
                    String reqstart = object.has("req_start") ? object.getString("req_start") : "";
                    String reqend = object.has("req_end") ? object.getString("req_end") : "";
                    String reqReason = object.has("req_reason") ? object.getString("req_reason") : "";
                    String reqPlace = object.has("req_place") ? object.getString("req_place") : "";
                    String altUnitReqposName = object.has("alt_dept_name") ? object.getString("alt_dept_name") : "";
                    String altteaname = object.has("req_alt_name") ? object.getString("req_alt_name") : "";
                    String reqSupply = object.has("req_supply") ? object.getString("req_supply") : "";
                    String holdUnitReqposName = object.has("hold_dept_name") ? object.getString("hold_dept_name") : "";
                    String holdteaname = object.has("req_hold_name") ? object.getString("req_hold_name") : "";
                    String reqSupplyElse = object.has("req_supply_txt") ? object.getString("req_supply_txt") : "";
                    String memo = object.has("req_memo") ? object.getString("req_memo") : "";
                    String totalday1 = object.has("req_total_day") ? object.getString("req_total_day") : "0";
                    String totalday2 = object.has("req_total_hour") ? object.getString("req_total_hour") : "0";
                    String totalday3 = object.has("req_total_min") ? object.getString("req_total_min") : "0";
                    String reqfile1 = object.has("file1") ? object.getString("file1") : "";
                    String reqfile2 = object.has("file2") ? object.getString("file2") : "";
                    String reqfile3 = object.has("file3") ? object.getString("file3") : "";
                    String revokeApplyStatus = object.optString("revoke_apply_status", "");
                    final boolean isBatch = object.optBoolean("isBatch");
                    // 特殊假別
                    String spectype = object.optString("spec_type");
                    // The lookup key joins type and spec_type with "_", e.g. "14" and "3" give
                    // "14_3". A miss yields null, which jsoup's isBlank treats as blank, so no
                    // suffix is added.
                    String spectypeName = (String) NewLeaveAgentActivity.spectypeMap.get(String.format("%s_%s", leaveType, spectype));
                    // 事實發生日
                    String truedate = object.optString("turedate");
                    // The leave type's config decides whether an occurrence date applies and
                    // supplies its label, which defaults to "事實發生日".
                    JSONObject leavetypeitemObject = (JSONObject) NewLeaveAgentActivity.leaveTypeMap.get(leaveType);
                    boolean hasTruedate = leavetypeitemObject.optBoolean("turedate");
                    String truedateDesc = leavetypeitemObject.optString("turedate_desc", "事實發生日");
                    // 國外出差
                    String goAbroadSdate = object.optString("go_abroad_sdate");
                    String goAbroadEdate = object.optString("go_abroad_edate");
                    String goAbroadNation = object.optString("go_abroad_nation");
                    String goAbroadPlace = object.optString("go_abroad_place");
                    String goAbroadContactMe = object.optString("go_abroad_contactme");
                    String goAbroadFile = object.optString("go_abroad_file");
                    // 動態登錄
                    String goAbroadRegConfirmed = object.optString("go_abroad_reg_confirmed");
                    String goAbroadRegShotFile = object.optString("go_abroad_reg_shot_file");
                    String goAbroadReportFile = object.optString("go_abroad_report_file");
                    // 補休時數
                    int posCpsHours = object.optInt("pos_cps_hours");
                    int travelCpsHours = object.optInt("travel_cps_hours");
                    // 補助費用確認狀態
                    String applyTravelExpenseStatus = object.optString("apply_travel_expense_status");

                    // In batch mode the checkbox replaces layout1 and reflects the row's isBatch
                    // flag; otherwise the checkbox is hidden.
                    if (batchMode){
                        holder.checkBox.setVisibility(View.VISIBLE);
                        holder.layout1.setVisibility(View.GONE);
                        holder.checkBox.setChecked(isBatch);
                    } else {
                        holder.checkBox.setVisibility(View.GONE);
                        holder.layout1.setVisibility(View.VISIBLE);
                    }
                    // 組合合計時數
                    String total = "合計";
                    if (!totalday1.equals("0")) total = total.concat(String.format("%s日", totalday1));
                    if (!totalday2.equals("0")) total = total.concat(String.format("%s時", totalday2));
                    if (!totalday3.equals("0")) total = total.concat(String.format("%s分", totalday3));
                    if (totalday1.equals("0") && totalday2.equals("0") && totalday3.equals("0")) total = "";
                    // 覆蓋 reqclassify_name
                    if (!StringUtil.isBlank(spectypeName)) reqclassifyName = reqclassifyName.concat("-").concat(spectypeName);

                    // 隱藏/顯示複數布局
                    if (clockType.equals("1")){
                        reqclassifyName = reqclassifyName.concat(getString(R.string.leave_agent_foreign_travel2));
                        holder.abroadLayout.setVisibility(View.GONE);
                    } else if (clockType.equals("0")){
                        reqclassifyName = reqclassifyName.concat(getString(R.string.leave_agent_dimestic_travel2));
                        holder.abroadLayout.setVisibility(View.VISIBLE);

                        // A blank date becomes "", so when both dates are blank the text is just
                        // "-".
                        String goAbroadSdateStr = StringUtil.isBlank(goAbroadSdate) ? "" : DateTools.formatDate(goAbroadSdate, "YYY-MM-dd(E)");
                        String goAbroadEdateStr = StringUtil.isBlank(goAbroadEdate) ? "" : DateTools.formatDate(goAbroadEdate, "YYY-MM-dd(E)");
                        holder.abroadDateText.setText(String.format("%s-%s", goAbroadSdateStr, goAbroadEdateStr));
                        holder.abroadPlaceText.setText(goAbroadNation);
                        holder.abroadCityText.setText(goAbroadPlace);
                        holder.abroadConnectText.setText(goAbroadContactMe);
                        if(StringUtil.isBlank(goAbroadFile)) {
                            holder.abroadFileText.setText("");
                            holder.signoffLayout.setVisibility(View.GONE);
                        } else {
                            String goAbroadFilePaths[] = goAbroadFile.split("/");
                            // Shows the last path segment with its first 18 characters dropped;
                            // for a 25-character segment, the last 7 characters remain.
                            String goAbroadFilePath = goAbroadFilePaths[goAbroadFilePaths.length-1].substring(18);
                            holder.abroadFileText.setText(goAbroadFilePath);
                            // setFlags replaces the paint's existing flags rather than adding to them.
                            holder.abroadFileText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                            holder.signoffLayout.setVisibility(View.VISIBLE);
                        }

                        // 動態登錄
                        if (object.has("go_abroad_reg_confirmed")
                                || (!StringUtil.isBlank(goAbroadRegShotFile)
                                || !StringUtil.isBlank(goAbroadReportFile))) {
                            holder.macLayout.setVisibility(View.VISIBLE);
                            // "1" shows the completed text in green; any other value shows the
                            // incomplete text in red.
                            String status = "1".equals(goAbroadRegConfirmed) ? "✔ 動態登錄已完成" : "動態登錄未完成";
                            final int color = "1".equals(goAbroadRegConfirmed) ? Color.parseColor("#088A2E") : Color.parseColor("#FF6969");
                            holder.macRegStatusText.setText(status);
                            holder.macRegStatusText.setTextColor(color);

                            if (!StringUtil.isBlank(goAbroadRegShotFile)){
                                holder.macRegShotText.setVisibility(View.VISIBLE);
                                String goAbroadRegShotString = "網站登錄完成畫面截圖：";
                                // This label keeps the whole last segment after the final "/",
                                // unlike the 18-character trim used for the other attachment
                                // names.
                                goAbroadRegShotString = goAbroadRegShotString.concat(goAbroadRegShotFile.substring(goAbroadRegShotFile.lastIndexOf("/") + 1));
                                holder.macRegShotText.setText(goAbroadRegShotString);
                                holder.macRegShotText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                                holder.macRegShotText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Ignored in batch mode. fileKey and downloadFileName must
                                        // be set before downloadAttachment, which reads fileKey,
                                        // and before the download result arrives.
                                        if (!batchMode) {
                                            fileKey = "go_abroad_reg_shot_file";
                                            downloadFileName = goAbroadRegShotFile.substring(goAbroadRegShotFile.lastIndexOf("/") + 1);
                                            downloadAttachment(id);
                                        }
                                    }
                                });
                            } else {
                                holder.macRegShotText.setVisibility(View.GONE);
                            }

                            if (!StringUtil.isBlank(goAbroadReportFile)) {
                                holder.macReportText.setVisibility(View.VISIBLE);
                                String goAbroadReportString = "通報表：";
                                goAbroadReportString = goAbroadReportString.concat(goAbroadReportFile.substring(goAbroadReportFile.lastIndexOf("/") + 1));
                                holder.macReportText.setText(goAbroadReportString);
                                holder.macReportText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                                holder.macReportText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (!batchMode) {
                                            fileKey = "go_abroad_report_file";
                                            downloadFileName = goAbroadReportFile.substring(goAbroadReportFile.lastIndexOf("/") + 1);
                                            downloadAttachment(id);
                                        }
                                    }
                                });
                            } else {
                                holder.macReportText.setVisibility(View.GONE);
                            }
                        } else {
                            holder.macLayout.setVisibility(View.GONE);
                        }
                    } else {
                        holder.abroadLayout.setVisibility(View.GONE);
                    }

                    // layout item
                    String reqposname = String.format("%s %s", reqposId, teaname);
                    // Picks the colour by leave type modulo the 33 entries, e.g. "14" uses index
                    // 14 and "40" uses index 7; the "0" default uses the first colour.
                    if (!leaveType.equals("")) holder.typeCardView.setCardBackgroundColor(Color.parseColor(cardColors[Integer.parseInt(leaveType) % cardColors.length]));
                    // When the first eight characters of start and end agree, the end shows only
                    // its time; otherwise both ends show the full formatted date and time.
                    if (reqstart.substring(0, 8).equals(reqend.substring(0, 8))) {
                        reqend = String.format("%s~%s", DateTools.formatDate(reqstart, "YYY-MM-dd(E) HH:mm"), DateTools.formatDate(reqend, "HH:mm"));
                    } else {
                        reqend = String.format("%s~%s", DateTools.formatDate(reqstart, "YYY-MM-dd(E) HH:mm"), DateTools.formatDate(reqend, "YYY-MM-dd(E) HH:mm"));
                    }
                    // 事實發生日
                    if (!hasTruedate || StringUtil.isBlank(truedate)) {
                        holder.truedateLayout.setVisibility(View.GONE);
                    } else {
                        holder.truedateLayout.setVisibility(View.VISIBLE);
                        if(leaveType.equals("14")){
                            if(spectype.equals("3")) {
                                holder.truedateTitleText.setText(truedateDesc);
                                holder.truedateText.setText(DateTools.formatDate(truedate, "YYY-MM-dd(E)"));
                            } else {
                                holder.truedateLayout.setVisibility(View.GONE);
                            }
                        } else {
                            holder.truedateTitleText.setText(truedateDesc);
                            holder.truedateText.setText(DateTools.formatDate(truedate, "YYY-MM-dd(E)"));
                        }
                    }
                    // 請假事由
                    if (reqReason.equals("")) { holder.reasonTitleText.setVisibility(View.GONE); holder.reasonText.setVisibility(View.GONE); }
                    else { holder.reasonTitleText.setVisibility(View.VISIBLE); holder.reasonText.setVisibility(View.VISIBLE); }
                    // 出差地點
                    if (reqPlace.equals("")) { holder.placeTitleText.setVisibility(View.GONE); holder.placeText.setVisibility(View.GONE); }
                    else { holder.placeTitleText.setVisibility(View.VISIBLE); holder.placeText.setVisibility(View.VISIBLE); }
                    // 代理人
                    if (altteaname.equals("")) {
                        // Clears the agent text as well as hiding it, so the text set later does
                        // not carry over from a recycled row.
                        holder.altText1.setVisibility(View.GONE); holder.altNameText.setVisibility(View.GONE); holder.altText2.setVisibility(View.GONE);
                        altteaname = "";
                    } else {
                        // Agent text is "dept name", e.g. "X Y"; a missing dept gives a leading
                        // space.
                        altteaname = String.format("%s %s", altUnitReqposName, altteaname);
                        holder.altText1.setVisibility(View.VISIBLE); holder.altNameText.setVisibility(View.VISIBLE); holder.altText2.setVisibility(View.VISIBLE);
                    }
                    // 業務
                    if (reqSupply.equals("")) {
                        holder.altText.setVisibility(View.GONE);
                        reqSupply = "";
                    } else {
                        holder.altText.setVisibility(View.VISIBLE);
                        // The supply code is replaced by its display text; an unknown code leaves
                        // altText visible but empty.
                        reqSupply = supplyNames.optString(reqSupply);
                    }
                    // 連絡人
                    if (holdteaname.equals("")) {
                        holder.holdText1.setVisibility(View.GONE);
                        holder.holdNameText.setVisibility(View.GONE);
                        holder.holdText2.setVisibility(View.GONE);
                        holdteaname = "";
                    } else {
                        // Contact text uses the same "dept name" format as the agent.
                        holdteaname = String.format("%s %s", holdUnitReqposName, holdteaname);
                        holder.holdText1.setVisibility(View.VISIBLE);
                        holder.holdNameText.setVisibility(View.VISIBLE);
                        holder.holdText2.setVisibility(View.VISIBLE);
                    }
                    // 業務內容
                    if (reqSupplyElse.equals("")) {
                        holder.supplyTitleText.setVisibility(View.GONE);
                        holder.supplyText.setVisibility(View.GONE);
                    } else {
                        holder.supplyTitleText.setVisibility(View.VISIBLE);
                        holder.supplyText.setVisibility(View.VISIBLE);
                    }

                    // 備註
                    if(leaveType.equals("17") || leaveType.equals("27") || leaveType.equals("28") || leaveType.equals("29") || memo.isEmpty()) {
                        // The memo stays hidden for leave types "17", "27", "28" and "29" and when
                        // the memo is empty.
                        holder.memoTitleText.setVisibility(View.GONE);
                        holder.memoText.setVisibility(View.GONE);
                    } else {
                        holder.memoTitleText.setVisibility(View.VISIBLE);
                        holder.memoText.setVisibility(View.VISIBLE);
                    }

                    // 准假附件一
                    SpannableString reqfileContent1 = null;
                    // Each attachment shows its last path segment minus the first 18 characters,
                    // underlined by an UnderlineSpan; a missing file leaves the content null, and
                    // later that becomes "".
                    if (reqfile1.equals("")) holder.file1Layout.setVisibility(View.GONE);
                    else {
                        holder.file1Layout.setVisibility(View.VISIBLE);
                        String[] s1 = reqfile1.split("/");
                        reqfileContent1 = new SpannableString(s1[s1.length-1].substring(18));
                        reqfileContent1.setSpan(new UnderlineSpan(), 0, reqfileContent1.length(), 0);
                    }
                    // 准假附件二
                    SpannableString reqfileContent2 = null;
                    if (reqfile2.equals("")) holder.file2Layout.setVisibility(View.GONE);
                    else {
                        holder.file2Layout.setVisibility(View.VISIBLE);
                        String[] s2 = reqfile2.split("/");
                        reqfileContent2 = new SpannableString(s2[s2.length-1].substring(18));
                        reqfileContent2.setSpan(new UnderlineSpan(), 0, reqfileContent2.length(), 0);
                    }
                    // 准假附件三
                    SpannableString reqfileContent3 = null;
                    if (reqfile3.equals("")) holder.file3Layout.setVisibility(View.GONE);
                    else {
                        holder.file3Layout.setVisibility(View.VISIBLE);
                        String[] s3 = reqfile3.split("/");
                        reqfileContent3 = new SpannableString(s3[s3.length-1].substring(18));
                        reqfileContent3.setSpan(new UnderlineSpan(), 0, reqfileContent3.length(), 0);
                    }

                    // 刪除判斷
                    holder.deleteCardView.setVisibility(View.GONE);
                    // Statuses "1", "2" and "9" tint the card and show a status label. Any other
                    // value gives a white card and no label, and the delete card appears when
                    // applyRevokeSetting is not "1" and attendanceMode is "4".
                    if (revokeApplyStatus.equals("1")){
                        holder.layout.setBackgroundColor(Color.parseColor("#FFF3F3"));
                        revokeApplyStatus = "(註銷申請中)";
                    }else if (revokeApplyStatus.equals("2")){
                        holder.layout.setBackgroundColor(Color.parseColor("#FFF3F3"));
                        revokeApplyStatus = "(註銷申請退回)";
                    }else if (revokeApplyStatus.equals("9")){
                        holder.layout.setBackgroundColor(Color.parseColor("#FFF3F3"));
                        revokeApplyStatus = "(註銷申請通過)";
                    }else {
                        holder.layout.setBackgroundColor(Color.parseColor("#ffffffff"));
                        revokeApplyStatus = "";
                        if(!NewLeaveAgentActivity.applyRevokeSetting.equals("1") && attendanceMode.equals("4")){
                            //刪除
                            holder.deleteCardView.setVisibility(View.VISIBLE);
                        }
                    }

                    // 國內外出差補休與費用visibility，若大於0則顯示
                    if (posCpsHours > 0) {
                        holder.publicToRestText.setVisibility(View.VISIBLE);
                        holder.publicToRestText.setText(String.format("申請職務可補休時數 %s 時", posCpsHours));
                    } else {
                        holder.publicToRestText.setVisibility(View.GONE);
                    }

                    if (travelCpsHours > 0) {
                        holder.roadToRestText.setVisibility(View.VISIBLE);
                        holder.roadToRestText.setText(String.format("申請路程可補休時數 %s 時", travelCpsHours));
                    } else {
                        holder.roadToRestText.setVisibility(View.GONE);
                    }

                    // The expense line shows only when the status is exactly "0"; a missing key
                    // reads as "" and hides it.
                    if (applyTravelExpenseStatus.equals("0")) {
                        holder.publicToPayText.setVisibility(View.VISIBLE);
                    } else {
                        holder.publicToPayText.setVisibility(View.GONE);
                    }

                    // set attribute to view
                    holder.delStatusText.setText(revokeApplyStatus);
                    holder.totalText.setText(total);
                    holder.classNameText.setText(reqposname);
                    holder.typeText.setText(reqclassifyName);
                    holder.timeText.setText(reqend);
                    holder.reasonText.setText(reqReason);
                    holder.placeText.setText(reqPlace);
                    holder.altNameText.setText(altteaname);
                    holder.altText.setText(reqSupply);
                    holder.holdNameText.setText(holdteaname);
                    holder.supplyText.setText(reqSupplyElse);
                    holder.memoText.setText(memo);
                    holder.file1Text.setText(reqfileContent1 == null ? "" : reqfileContent1);
                    holder.file2Text.setText(reqfileContent2 == null ? "" : reqfileContent2);
                    holder.file3Text.setText(reqfileContent3 == null ? "" : reqfileContent3);

                    // Event
                    holder.checkBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                ((JSONObject)items.get(position)).put("isBatch", holder.checkBox.isChecked());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            refresh();
                        }
                    });

                    // 註銷申請
                    holder.deleteCardView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Passes the bound record, whose id goes into the revocation request.
                            showCancelDialog(object);
                        }
                    });

                    // Ignored in batch mode. Starts the chain loadLeaveRequest, then getReqleave,
                    // then downloadAttachment, then getReqleaveDownload; the key and name stored
                    // here are read there. The new progress dialog becomes the one onResultArray
                    // dismisses.
                    holder.file1Layout.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (!batchMode) {
                                //寫入檔案名稱
                                loadLeaveRequest(id);
                                fileKey = "1";
                                // The saved file keeps the whole last segment, while the card
                                // shows it with 18 characters trimmed.
                                downloadFileName = reqfile1.substring(reqfile1.lastIndexOf("/") + 1);

                                progressDialog = new ProgressDialog(NewLeaveAgentApprove.this);
                                progressDialog.setMessage(getString(R.string.loading));
                                progressDialog.show();
                            }
                        }
                    });
                    holder.file2Layout.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (!batchMode) {
                                //寫入檔案名稱
                                loadLeaveRequest(id);
                                fileKey = "2";
                                downloadFileName = reqfile2.substring(reqfile2.lastIndexOf("/") + 1);

                                progressDialog = new ProgressDialog(NewLeaveAgentApprove.this);
                                progressDialog.setMessage(getString(R.string.loading));
                                progressDialog.show();
                            }
                        }
                    });
                    holder.file3Layout.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (!batchMode) {
                                //寫入檔案名稱
                                loadLeaveRequest(id);
                                fileKey = "3";
                                downloadFileName = reqfile3.substring(reqfile3.lastIndexOf("/") + 1);

                                progressDialog = new ProgressDialog(NewLeaveAgentApprove.this);
                                progressDialog.setMessage(getString(R.string.loading));
                                progressDialog.show();
                            }
                        }
                    });
                    // Travel files skip loadLeaveRequest and call downloadAttachment directly with
                    // the record id, which shows the existing progress dialog if it is not already
                    // showing.
                    holder.abroadFileText.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (!batchMode) {
                                //寫入檔案名稱
                                fileKey = "go_abroad_file";
                                downloadFileName = goAbroadFile.substring(goAbroadFile.lastIndexOf("/") + 1);
                                downloadAttachment(id);
                            }
                        }
                    });
                    // Opens the return dialog, which may ask for a reason depending on
                    // memoRequiredWhenDeny.
                    holder.rejectLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showApproveDialog(object, "reject");
                        }
                    });
                    holder.approveButtonLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showApproveDialog(object, "approve");
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // RecyclerView Data method
    // 更新
    private void updateLeaveList(JSONArray para) throws JSONException {
        // 清空列表
        this.leaveList = new ArrayList<>();

        // 添加 header
        JSONObject headerObject = new JSONObject();
        // The header's total is the server count. With 5 records the list holds 6 entries, with
        // the header at index 0.
        headerObject.put("header", 1);
        headerObject.put("total", para.length());
        leaveList.add(headerObject);

        // 添加 item
        for(int i = 0; i < para.length(); i++){
            JSONObject object = para.getJSONObject(i);
            // Stores the server objects themselves, so isBatch flags live on fresh objects after
            // each reload and none start set.
            leaveList.add(object);
        }

        AppLog.debug(tag, "list = " + leaveList);
        // Shares the new list with the adapter, keeping leaveList and the adapter's items the same
        // object.
        adapter.setItems(leaveList);
    }

    // 系統
    // bind view
    private void bindViews() {
        // Looks up the activity's views; it must run after setContentView in onCreate.
        accountImage = findViewById(R.id.accountImg);
        positionText = findViewById(R.id.positionText);
        nameText = findViewById(R.id.nameText);
        sexText = findViewById(R.id.sexText);
        applicationLayout = findViewById(R.id.applicationLinear);
        recyclerView = findViewById(R.id.recyclerView);
        approveLayout = findViewById(R.id.linear_approve);
    }

    // 批次審核
    private void setBatchButtonListener() {
        // The bar is visible only in batch mode, so this dialog opens only while a batch is in
        // progress.
        approveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBatchApproveDialog();
            }
        });
    }

    private void setupNavigationBar() {
        // Builds a navigation fragment with a back button and a text button, and stores the text
        // button in batchButtonText so toggleBatchMode can relabel it.
        NavigationBar bar = NavigationBar.newInstance();

        // 系統
        View.OnClickListener backAction = v -> onBackClicked(v);
        View.OnClickListener toggleAction = v -> onBatchToggleClicked(v);

        // set neviagtionBar items
        float textSize = getResources().getDimension(R.dimen.text_size_title);//title font size
        float marginLeft = getResources().getDimension(R.dimen.margin_plus_half);
        // Opaque white in ARGB, used as the tint for both buttons.
        Integer colorId = 0xffffffff;
        // 左
        ImageView back = NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, colorId, backAction);
        // 右
        batchButtonText = NavigationBar.createTextButton(this, "批次核准", textSize, colorId, toggleAction);

        // apply button
        bar.setLeftView(back); // 左
        bar.setRightView(batchButtonText, marginLeft); // 右
        bar.setTitle(getString(R.string.leave_agent_title));
        // 系統
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Adds the bar if the container is empty and replaces the existing one otherwise.
        // commitAllowingStateLoss lets the commit run even after state has been saved, at the cost
        // of losing it on restore.
        if(fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, bar);
            ft.commitAllowingStateLoss();
        } else {
            ft.replace(R.id.modeltopLayout, bar);
            ft.commitAllowingStateLoss();
        }
    }

    // 系統
    public void closePage() {
        // Finishes this activity; called from the back button.
        finish();
    }

    // api method
    protected void downloadAttachment(String reqleaveId) {
        // 鎖定 progressDialog
        if (!progressDialog.isShowing()) {
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("eid", reqleaveId);
                jsonObject.put("file_key", fileKey);
                jsonObject.put("angular", "1");
                LeaveAgentApi api = new LeaveAgentApi(this);
                api.downloadReqleave(session.getTargetUrlBase(), jsonObject, session.getAccessToken());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Sends the revocation request with cancelMode "1" and the reason; onResultArray handles the
     * outcome under "setDel".
     */
    protected void deleteLeave(int id, String reason) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", id);
            jsonObject.put("cancelMode", "1");
            jsonObject.put("revoke_apply_reason", reason);
            jsonObject.put("angular", "1");
            LeaveAgentApi api = new LeaveAgentApi(this);
            api.updateReqleave("setDel", session.getTargetUrlBase(), jsonObject, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * status is the record's revoke_apply_status: "1" selects one classify code and any other
     * value selects the other. type "1" approves and "2" returns.
     */
    protected void submitApprove(String status, String id, String type, String order, String memo) {

        // request data
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject jsonObject = new JSONObject();

            // 判斷準核或註銷
            if (status.equals("1"))
                jsonObject.put("classify", "0006");
            else
                jsonObject.put("classify", "0001");

            jsonObject.put("doc_id", id);
            jsonObject.put("result", type);
            jsonObject.put("order", order);
            jsonObject.put("signer_id", userInfo.getTeacherId());
            jsonObject.put("posid", userInfo.getPosId());

            // Approval replaces any memo with "name:「核准」". A return with an empty memo gives
            // "name:「退回」", and a return with text wraps it, e.g. user A with reason R gives
            // "A:「R」".
            if (type.equals("1")) { //準假
                memo = String.format("%s:「核准」", userInfo.getName());
            }else if (type.equals("2") && memo.equals("")) { //退回
                memo = String.format("%s:「退回」", userInfo.getName());
            }
            else { //退回並附事由
                memo = String.format("%s:「%s」", userInfo.getName(), memo);
            }

            jsonObject.put("memo", memo);
            jsonObject.put("angular", "1");
            LeaveAgentApi api = new LeaveAgentApi(this);
            api.saveApproveResult(session.getTargetUrlBase(), jsonObject, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The teacher id is parsed to an int; if it is not numeric, the NumberFormatException is
     * caught and no list request is sent. Status "0" is sent with the request.
     */
    protected void loadApproveList() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("teaid", Integer.parseInt(userInfo.getTeacherId()));
            jsonObject.put("posid", userInfo.getPosId());
            jsonObject.put("status", "0");
            jsonObject.put("angular", "1");
            LeaveAgentApi api = new LeaveAgentApi(this);
            api.getApproveList(session.getTargetUrlBase(), jsonObject, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Its response, under "check_memo_require", sets memoRequiredWhenDeny.
     */
    protected void loadLeaveSettings() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("angular", "1");
            LeaveAgentApi api = new LeaveAgentApi(this);
            api.checkMemoRequire(session.getTargetUrlBase(), jsonObject, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * First step of the attachment chain; its response, under "getReqleave", supplies the eid for
     * downloadAttachment.
     */
    protected void loadLeaveRequest(String id) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("reqleave_id", id);
            jsonObject.put("angular", "1");
            LeaveAgentApi api = new LeaveAgentApi(this);
            api.fetchReqleave(session.getTargetUrlBase(), jsonObject, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes this activity, which implements DownloadCallback; the saved file's path comes back in
     * onDownloadResult.
     */
    private void downloadFile(String url, String fileName) {
        DownloadUtil.downloadToStorage(this, url, fileName);
    }


    // override method
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers this activity with AppGlobals before the layout is set.
        AppGlobals.getInstance().pushActivity(this);

        // 設置畫面
        setContentView(R.layout.activity_new_leave_agent_approve);

        // 初始化
        initData();
    }

}
