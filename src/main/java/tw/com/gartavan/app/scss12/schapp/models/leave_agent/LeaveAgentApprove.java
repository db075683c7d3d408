/*
 * Shows the leave requests returned for the signed-in teacher and position, and sends approve or
 * reject decisions back through LeaveAgentApi. Requests for the list, the deny-memo rule and
 * attachments all reply into onResultArray, which dispatches on the API name; error replies arrive
 * in onResult. Replies are stored in approveList with a built header object first, and the inner
 * adapter holds that same list, so checkbox flags written while binding rows are what the batch
 * dialog later reads. Batch mode hides per-row buttons and counts sent approvals against received
 * replies to know when to leave batch mode and reload. Attachments take two requests, then a
 * download whose completion opens the file.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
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

import app.api.LeaveAgentApi;
import base.BaseActivity;
import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.AccountManager;
import app.date.DateTools;
import app.download.DownloadCallback;
import app.download.DownloadUtil;
import app.download.FileUtil;
import app.listener.UploadResultListener;
import user.UserInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Activity holding the approval list and its dialogs; it is passed to every LeaveAgentApi as the
 * reply listener and to DownloadUtil as the download callback.
 */
public class LeaveAgentApprove extends BaseActivity implements UploadResultListener, DownloadCallback {
    /**
     * Supplies the base URL and access token for every request; it is set at the start of
     * initPage, before any request helper runs.
     */
    private AppGlobals appGlobals;
    private LinearLayout applicationLayout;
    private RoundedImageView accountImage;
    private LinearLayout batchApproveLayout;
    private AlleTextView nameText;
    private AlleTextView positionText;
    private AlleTextView sexText;
    /**
     * Shared loading dialog: onResultArray and onResult dismiss it on each reply, file-row taps
     * replace it with a new instance, and postApproveResult and downloadReqleave show whichever
     * instance is current.
     */
    private ProgressDialog progressDialog;
    private RecyclerView recyclerView;
    private LeaveAgentAdapter adapter;
    private TextView rightTitleText;
    private UserInfo userInfo;
    /**
     * Simple class name used as the log tag, everything after the last dot of the full name, e.g.
     * a.b.LeaveAgentApprove gives LeaveAgentApprove.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * Filled while binding rows with each attachment's extension under keys "1" to "3"; every bind
     * overwrites the entries of the previously bound row.
     */
    private final HashMap fileExtensions = new HashMap<>();
    /**
     * Set from the check_memo_require reply; it stays false until then, so a reject dialog opened
     * earlier shows the plain confirmation instead of a memo box.
     */
    private boolean memoRequiredWhenDeny = false;
    /**
     * Which of the three attachments ("1", "2" or "3") the current download is for; set by the
     * file-row tap and sent as file_key when downloadReqleave runs.
     */
    private String fileKey = "0";
    /**
     * 33 card colours indexed by leave category number modulo the array length; several entries
     * repeat, so different categories can share a colour.
     */
    private final String[] colorPalette = {"#24BB9D", "#8186E2", "#474b90", "#D1475C", "#88b266", "#88b266", "#82EEE0", "#CCCCFF", "#89B1B1", "#78ADD8", "#EA95BB", "#9BB957", "#88b2d2", "#C9B16B", "#73bdff", "#FD7C6A", "#9F95DB", "#FFBB2F", "#73bdff", "#88b266", "#474b90", "#88b266", "#FD7C6A", "#666699", "#4B7272", "#E270A4", "#637832", "#81613D", "#2D5A88", "#6666CC", "#FFBB2F", "#CC66FF", "#FF9E1C"};
    /**
     * batchTotal counts approve requests sent by batch confirms and batchDone counts
     * approve_result replies received in batch mode; toggleBatchMode zeroes both.
     */
    private boolean batchMode = false;
    private int batchTotal = 0;
    private int batchDone = 0;
    /**
     * Once a list reply is stored, index 0 holds the header object and the server rows follow in
     * reply order; before that it is empty.
     */
    private List approveList = new ArrayList<>();
    /**
     * Underlined display name of the tapped attachment, passed to DownloadUtil as the saved file's
     * name.
     */
    private String downloadName = "";

    /**
     * Renders two view types from one list: type 1 for the header object and type 0 for leave
     * rows. Visibility and listeners are set again on every bind because RecyclerView reuses
     * holders that still carry the previous row's state.
     */
    public class LeaveAgentAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private List items = new ArrayList<>();

        /**
         * Views of the header card: icon, title, row count and the select-all checkbox that is
         * shown only in batch mode.
         */
        class HeaderHolder extends RecyclerView.ViewHolder {
            CheckBox checkBox;
            CardView cardView;
            ImageView icon;
            AlleTextView title;
            AlleTextView totalText;

            HeaderHolder(View itemView) {
                super(itemView);
                icon = (ImageView) itemView.findViewById(com.youth.banner.R.id.icon);
                title = (AlleTextView) itemView.findViewById(com.youth.banner.R.id.title);
                cardView = (CardView) itemView.findViewById(R.id.cardView);
                totalText = (AlleTextView) itemView.findViewById(R.id.totalText);
                checkBox = (CheckBox) itemView.findViewById(R.id.checkBox);
            }
        }

        /**
         * Views of one leave row; each title and text pair is hidden together when its field is
         * empty, and normalActions holds the reject and approve buttons that checkBox replaces in
         * batch mode.
         */
        class ItemHolder extends RecyclerView.ViewHolder {
            CardView altCard;
            AlleTextView altLabel1;
            AlleTextView altLabel2;
            AlleTextView altText;
            AlleTextView altNameText;
            LinearLayout file1Layout;
            AlleTextView file1Text;
            LinearLayout file2Layout;
            AlleTextView file2Text;
            LinearLayout file3Layout;
            AlleTextView file3Text;
            AlleTextView classNameText;
            AlleTextView memoText;
            AlleTextView memoTitle;
            AlleTextView placeText;
            AlleTextView placeTitle;
            AlleTextView reasonText;
            AlleTextView reasonTitle;
            AlleTextView timeText;
            AlleTextView total;
            AlleTextView typeText;
            AlleTextView supplyText;
            AlleTextView supplyTitle;
            AlleTextView holdLabel1;
            AlleTextView holdNameText;
            AlleTextView holdLabel2;
            CardView cardView;
            LinearLayout normalActions;
            LinearLayout rejectLayout;
            LinearLayout approveLayout;
            CheckBox checkBox;

            ItemHolder(View view) {
                super(view);
                classNameText = (AlleTextView) view.findViewById(R.id.classNameText);
                cardView = (CardView) view.findViewById(R.id.cardView1);
                typeText = (AlleTextView) view.findViewById(R.id.typeText);
                timeText = (AlleTextView) view.findViewById(R.id.timeText);
                reasonTitle = (AlleTextView) view.findViewById(R.id.reason_titleText);
                reasonText = (AlleTextView) view.findViewById(R.id.reasonText);
                placeTitle = (AlleTextView) view.findViewById(R.id.place_titleText);
                placeText = (AlleTextView) view.findViewById(R.id.placeText);
                altLabel1 = (AlleTextView) view.findViewById(R.id.altText1);
                altNameText = (AlleTextView) view.findViewById(R.id.altNameText);
                altLabel2 = (AlleTextView) view.findViewById(R.id.altText2);
                altCard = (CardView) view.findViewById(R.id.cardView2);
                altText = (AlleTextView) view.findViewById(R.id.altText);
                holdLabel1 = (AlleTextView) view.findViewById(R.id.holdText1);
                holdNameText = (AlleTextView) view.findViewById(R.id.holdNameText);
                holdLabel2 = (AlleTextView) view.findViewById(R.id.holdText2);
                supplyTitle = (AlleTextView) view.findViewById(R.id.supply_titleText);
                supplyText = (AlleTextView) view.findViewById(R.id.supplyText);
                memoTitle = (AlleTextView) view.findViewById(R.id.memo_titleText);
                memoText = (AlleTextView) view.findViewById(R.id.memoText);
                file1Layout = (LinearLayout) view.findViewById(R.id.file1Layout);
                file1Text = (AlleTextView) view.findViewById(R.id.file1Text);
                file2Layout = (LinearLayout) view.findViewById(R.id.file2Layout);
                file2Text = (AlleTextView) view.findViewById(R.id.file2Text);
                file3Layout = (LinearLayout) view.findViewById(R.id.file3Layout);
                file3Text = (AlleTextView) view.findViewById(R.id.file3Text);
                normalActions = (LinearLayout) view.findViewById(R.id.layout_1);
                rejectLayout = (LinearLayout) view.findViewById(R.id.reject);
                approveLayout = (LinearLayout) view.findViewById(R.id.approve);
                total = (AlleTextView) view.findViewById(R.id.total);
                checkBox = (CheckBox) view.findViewById(R.id.checkBox);
            }
        }

        public LeaveAgentAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Rebinds every row, which is how a row checkbox change updates the header's select-all
         * box and the reverse.
         */
        public void refresh() {
            notifyDataSetChanged();
        }

        /**
         * Stores the caller's list reference rather than a copy, so isBatch flags written through
         * the adapter also appear in approveList.
         */
        public void setItems(List items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Any object carrying a header key counts as the header, whatever the key's value.
            JSONObject obj = (JSONObject) items.get(position);
            return obj.has("header") ? 1 : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) {
                View view = inflater.inflate(R.layout.activity_new_leave_agent_list_header, parent, false);
                return new HeaderHolder(view);
            }
            View view = inflater.inflate(R.layout.activity_leave_agent_approve_list, parent, false);
            return new ItemHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            int type = getItemViewType(position);
            JSONObject json = (JSONObject) items.get(position);
            if (type == 1) {
                final HeaderHolder headerHolder = (HeaderHolder) holder;
                // total is the row count the header was built with, e.g. 4 server rows give a
                // count of 4 in the text.
                int cnt = json.optInt("total");
                headerHolder.icon.setImageResource(R.drawable.icon_approve);
                headerHolder.title.setText("簽核假單");
                headerHolder.cardView.setVisibility(View.VISIBLE);
                headerHolder.totalText.setText(String.format("共%d筆", cnt));
                // The select-all box is checked only when every non-header object has isBatch
                // true; with no rows the loop finds nothing and the box shows checked.
                if (batchMode) {
                    headerHolder.checkBox.setVisibility(View.VISIBLE);
                    boolean isHeaderBatch = true;
                    for (JSONObject object1 : (List<JSONObject>) items) {
                        AppLog.debug(tag, "object1 = " + object1);
                        if (!object1.optBoolean("isBatch") && !object1.has("header")) {
                            isHeaderBatch = false;
                        }
                    }
                    AppLog.debug(tag, "isHeaderBatch = " + isHeaderBatch);
                    headerHolder.checkBox.setChecked(isHeaderBatch);
                } else {
                    headerHolder.checkBox.setVisibility(View.GONE);
                }
                // Writes the box state into every object, the header included, then rebinds so
                // each row checkbox follows it.
                headerHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        for (JSONObject object1 : (List<JSONObject>) items) {
                            try {
                                object1.put("isBatch", headerHolder.checkBox.isChecked());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        LeaveAgentAdapter.this.refresh();
                    }
                });
                // Header binding ends here; everything below assumes an ItemHolder.
                return;
            }
            final ItemHolder itemHolder = (ItemHolder) holder;
            try {
                // Missing keys fall back to defaults: empty strings for text, "0" for the category
                // and the three duration parts.
                final String id = json.has("id") ? json.getString("id") : "";
                String posName = json.has("posname") ? json.getString("posname") : "";
                String teaName = json.has("teaname") ? json.getString("teaname") : "";
                String reqClassifyName = json.has("reqclassify_name") ? json.getString("reqclassify_name") : "";
                String c14 = json.has("c14") ? json.optString("c14") : "";
                String reqClassifyNo = json.has("reqclassify_no") ? json.getString("reqclassify_no") : "0";
                // The time range below reads the first 8 characters of both reqStart and reqEnd,
                // so each value needs at least 8 characters.
                String reqStart = json.has("req_start") ? json.getString("req_start") : "";
                String reqEnd = json.has("req_end") ? json.getString("req_end") : "";
                String reqReason = json.has("req_reason") ? json.getString("req_reason") : "";
                String reqPlace = json.has("req_place") ? json.getString("req_place") : "";
                String reqAltDeptName = json.has("alt_dept_name") ? json.getString("alt_dept_name") : "";
                String reqAltName = json.has("req_alt_name") ? json.getString("req_alt_name") : "";
                String reqSupply = json.has("req_supply") ? json.getString("req_supply") : "";
                String holdDeptName = json.has("hold_dept_name") ? json.getString("hold_dept_name") : "";
                String reqHoldName = json.has("req_hold_name") ? json.getString("req_hold_name") : "";
                String reqSupplyTxt = json.has("req_supply_txt") ? json.getString("req_supply_txt") : "";
                String reqMemo = json.has("req_memo") ? json.getString("req_memo") : "";
                String reqDay = json.has("req_total_day") ? json.getString("req_total_day") : "0";
                String reqHour = json.has("req_total_hour") ? json.getString("req_total_hour") : "0";
                String reqMin = json.has("req_total_min") ? json.getString("req_total_min") : "0";
                String file1 = json.has("file1") ? json.getString("file1") : "";
                String file2 = json.has("file2") ? json.getString("file2") : "";
                String file3 = json.has("file3") ? json.getString("file3") : "";
                String revokeApplyStatus = json.optString("revoke_apply_status", "");
                // Rows never toggled carry no isBatch key, and optBoolean then yields false.
                boolean isBatch = json.optBoolean("isBatch");
                if (batchMode) {
                    itemHolder.checkBox.setVisibility(View.VISIBLE);
                    itemHolder.normalActions.setVisibility(View.GONE);
                    itemHolder.checkBox.setChecked(isBatch);
                } else {
                    itemHolder.checkBox.setVisibility(View.GONE);
                    itemHolder.normalActions.setVisibility(View.VISIBLE);
                }
                // Builds the duration label from its non-zero parts only, e.g. day "1", hour "3",
                // minute "0" gives 合計1日3時. The comparisons are on strings, so "00" counts as
                // non-zero; when all three are "0" the label is blank.
                String totalText = "合計";
                if (!reqDay.equals("0")) {
                    totalText = "合計".concat(String.format("%s日", reqDay));
                }
                if (!reqHour.equals("0")) {
                    totalText = totalText.concat(String.format("%s時", reqHour));
                }
                if (!reqMin.equals("0")) {
                    totalText = totalText.concat(String.format("%s分", reqMin));
                }
                if (reqDay.equals("0") && reqHour.equals("0") && reqMin.equals("0")) {
                    totalText = "";
                }
                // Only category "1" gets a travel suffix, chosen by c14: "2" appends
                // leave_agent_dimestic_travel2, "1" appends leave_agent_foreign_travel2, any other
                // value appends nothing.
                if (reqClassifyNo.equals("1")) {
                    if (c14.equals("2")) {
                        reqClassifyName = reqClassifyName.concat(getString(R.string.leave_agent_dimestic_travel2));
                    } else if (c14.equals("1")) {
                        reqClassifyName = reqClassifyName.concat(getString(R.string.leave_agent_foreign_travel2));
                    }
                }
                // Position and teacher name joined by a space, e.g. "P" and "T" give "P T".
                String studyText = String.format("%s %s", posName, teaName);
                // An empty category skips the colour, leaving whatever the reused card last had.
                // Otherwise the number picks an entry modulo 33: category 17 uses index 17 and
                // category 35 uses index 2. parseInt needs a decimal integer here.
                if (!reqClassifyNo.equals("")) {
                    itemHolder.cardView.setCardBackgroundColor(Color.parseColor(colorPalette[Integer.parseInt(reqClassifyNo) % colorPalette.length]));
                }
                // same day: show only the end time
                String timeText = reqStart.substring(0, 8).equals(reqEnd.substring(0, 8))
                        ? String.format("%s~%s", DateTools.formatDate(reqStart, "YYY-MM-dd(E) HH:mm"), DateTools.formatDate(reqEnd, "HH:mm"))
                        : String.format("%s~%s", DateTools.formatDate(reqStart, "YYY-MM-dd(E) HH:mm"), DateTools.formatDate(reqEnd, "YYY-MM-dd(E) HH:mm"));
                // Each optional field hides its title and text together when empty and shows them
                // otherwise; both branches are needed because holders are reused.
                if (reqReason.equals("")) {
                    itemHolder.reasonTitle.setVisibility(View.GONE);
                    itemHolder.reasonText.setVisibility(View.GONE);
                } else {
                    itemHolder.reasonTitle.setVisibility(View.VISIBLE);
                    itemHolder.reasonText.setVisibility(View.VISIBLE);
                }
                if (reqPlace.equals("")) {
                    itemHolder.placeTitle.setVisibility(View.GONE);
                    itemHolder.placeText.setVisibility(View.GONE);
                } else {
                    itemHolder.placeTitle.setVisibility(View.VISIBLE);
                    itemHolder.placeText.setVisibility(View.VISIBLE);
                }
                // The substitute line appears only when a substitute name exists and is shown as
                // department, a space, then name.
                String altName;
                if (reqAltName.equals("")) {
                    itemHolder.altLabel1.setVisibility(View.GONE);
                    itemHolder.altNameText.setVisibility(View.GONE);
                    itemHolder.altLabel2.setVisibility(View.GONE);
                    altName = "";
                } else {
                    altName = String.format("%s %s", reqAltDeptName, reqAltName);
                    itemHolder.altLabel1.setVisibility(View.VISIBLE);
                    itemHolder.altNameText.setVisibility(View.VISIBLE);
                    itemHolder.altLabel2.setVisibility(View.VISIBLE);
                }
                // req_supply codes "0", "1" and "2" map to three fixed labels; any other non-empty
                // code still shows the view, with an empty label.
                String supplyType;
                if (reqSupply.equals("")) {
                    itemHolder.altText.setVisibility(View.GONE);
                    supplyType = "";
                } else {
                    itemHolder.altText.setVisibility(View.VISIBLE);
                    switch (reqSupply) {
                        case "0":
                            supplyType = "公費代課";
                            break;
                        case "1":
                            supplyType = "自費代課";
                            break;
                        case "2":
                            supplyType = "不排代課";
                            break;
                        default:
                            supplyType = "";
                            break;
                    }
                }
                // The holder line follows the same rule as the substitute line: shown only with a
                // name, department first.
                String holdName;
                if (reqHoldName.equals("")) {
                    itemHolder.holdLabel1.setVisibility(View.GONE);
                    itemHolder.holdNameText.setVisibility(View.GONE);
                    itemHolder.holdLabel2.setVisibility(View.GONE);
                    holdName = "";
                } else {
                    holdName = String.format("%s %s", holdDeptName, reqHoldName);
                    itemHolder.holdLabel1.setVisibility(View.VISIBLE);
                    itemHolder.holdNameText.setVisibility(View.VISIBLE);
                    itemHolder.holdLabel2.setVisibility(View.VISIBLE);
                }
                if (reqSupplyTxt.equals("")) {
                    itemHolder.supplyTitle.setVisibility(View.GONE);
                    itemHolder.supplyText.setVisibility(View.GONE);
                } else {
                    itemHolder.supplyTitle.setVisibility(View.VISIBLE);
                    itemHolder.supplyText.setVisibility(View.VISIBLE);
                }
                // The memo is hidden for category 17 even when one is present.
                if (!reqMemo.equals("") && !reqClassifyNo.equals("17")) {
                    itemHolder.memoTitle.setVisibility(View.VISIBLE);
                    itemHolder.memoText.setVisibility(View.VISIBLE);
                } else {
                    itemHolder.memoTitle.setVisibility(View.GONE);
                    itemHolder.memoText.setVisibility(View.GONE);
                }
                // the displayed file name drops the first 18 characters of the stored name
                SpannableString f12 = null;
                // The shown name is the last "/" segment minus its first 18 characters, e.g. a
                // 25-character segment shows its last 7; a segment shorter than 18 makes substring
                // throw. The extension is the text after the last dot, e.g. x/y/report.pdf gives
                // pdf, and a path with no dot gives the whole path.
                if (file1.equals("")) {
                    itemHolder.file1Layout.setVisibility(View.GONE);
                } else {
                    itemHolder.file1Layout.setVisibility(View.VISIBLE);
                    String[] filearray = file1.split("/");
                    f12 = new SpannableString(filearray[filearray.length - 1].substring(18));
                    f12.setSpan(new UnderlineSpan(), 0, f12.length(), 0);
                    String[] arr = file1.split("\\.");
                    fileExtensions.put("1", arr[arr.length - 1]);
                }
                // Second attachment, handled exactly like the first and stored under key "2".
                SpannableString f22 = null;
                if (file2.equals("")) {
                    itemHolder.file2Layout.setVisibility(View.GONE);
                } else {
                    itemHolder.file2Layout.setVisibility(View.VISIBLE);
                    String[] filearray2 = file2.split("/");
                    f22 = new SpannableString(filearray2[filearray2.length - 1].substring(18));
                    f22.setSpan(new UnderlineSpan(), 0, f22.length(), 0);
                    String[] arr2 = file2.split("\\.");
                    fileExtensions.put("2", arr2[arr2.length - 1]);
                }
                // Third attachment, handled exactly like the first and stored under key "3".
                SpannableString f32 = null;
                if (file3.equals("")) {
                    itemHolder.file3Layout.setVisibility(View.GONE);
                } else {
                    itemHolder.file3Layout.setVisibility(View.VISIBLE);
                    String[] filearray3 = file3.split("/");
                    f32 = new SpannableString(filearray3[filearray3.length - 1].substring(18));
                    f32.setSpan(new UnderlineSpan(), 0, f32.length(), 0);
                    String[] arr3 = file3.split("\\.");
                    fileExtensions.put("3", arr3[arr3.length - 1]);
                }
                // Revoke statuses "1", "2" and "9" each append a parenthesised note to the
                // duration label; on a blank label the result starts with a space.
                if (revokeApplyStatus.equals("1")) {
                    totalText = totalText.concat(" (註銷申請中)");
                } else if (revokeApplyStatus.equals("2")) {
                    totalText = totalText.concat(" (註銷申請退回)");
                } else if (revokeApplyStatus.equals("9")) {
                    totalText = totalText.concat(" (註銷申請通過)");
                }
                itemHolder.total.setText(totalText);
                itemHolder.classNameText.setText(studyText);
                itemHolder.typeText.setText(reqClassifyName);
                itemHolder.timeText.setText(timeText);
                itemHolder.reasonText.setText(reqReason);
                itemHolder.placeText.setText(reqPlace);
                itemHolder.altNameText.setText(altName);
                itemHolder.altText.setText(supplyType);
                itemHolder.holdNameText.setText(holdName);
                itemHolder.supplyText.setText(reqSupplyTxt);
                itemHolder.memoText.setText(reqMemo);
                // The SpannableString goes straight to setText so the underline is kept; rows
                // without that file get an empty string.
                itemHolder.file1Text.setText(f12 == null ? "" : f12);
                itemHolder.file2Text.setText(f22 == null ? "" : f22);
                itemHolder.file3Text.setText(f32 == null ? "" : f32);
                // Writes the new check state into the object at the position captured at bind
                // time, then rebinds all rows so the header recomputes its select-all state.
                itemHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            ((JSONObject) items.get(position)).put("isBatch", itemHolder.checkBox.isChecked());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        LeaveAgentAdapter.this.refresh();
                    }
                });
                // Taps are ignored in batch mode. Otherwise the tap saves the name, requests the
                // leave record for this id and sets fileKey; the getReqleave reply then calls
                // downloadReqleave, which reads fileKey. That reply dismisses this new dialog,
                // which lets downloadReqleave show it again.
                itemHolder.file1Layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!batchMode) {
                            downloadName = itemHolder.file1Text.getText().toString();
                            fetchReqleave(id);
                            fileKey = "1";
                            progressDialog = new ProgressDialog(LeaveAgentApprove.this);
                            progressDialog.setMessage(getString(R.string.loading));
                            progressDialog.show();
                        }
                    }
                });
                // Same download flow as the first file, with key "2".
                itemHolder.file2Layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!batchMode) {
                            downloadName = itemHolder.file2Text.getText().toString();
                            fetchReqleave(id);
                            fileKey = "2";
                            progressDialog = new ProgressDialog(LeaveAgentApprove.this);
                            progressDialog.setMessage(getString(R.string.loading));
                            progressDialog.show();
                        }
                    }
                });
                // Same download flow as the first file, with key "3".
                itemHolder.file3Layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!batchMode) {
                            downloadName = itemHolder.file3Text.getText().toString();
                            fetchReqleave(id);
                            fileKey = "3";
                            progressDialog = new ProgressDialog(LeaveAgentApprove.this);
                            progressDialog.setMessage(getString(R.string.loading));
                            progressDialog.show();
                        }
                    }
                });
                // Both buttons open the confirmation dialog for this row's object; the action
                // string there decides the result code sent.
                itemHolder.rejectLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showApproveDialog(json, "reject");
                    }
                });
                itemHolder.approveLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showApproveDialog(json, "approve");
                    }
                });
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Looks up views in the content layout, so it must run after setContentView.
     */
    private void bindViews() {
        accountImage = findViewById(R.id.accountImg);
        positionText = findViewById(R.id.positionText);
        nameText = findViewById(R.id.nameText);
        sexText = findViewById(R.id.sexText);
        applicationLayout = findViewById(R.id.applicationLinear);
        recyclerView = findViewById(R.id.recyclerView);
        batchApproveLayout = findViewById(R.id.linear_approve);
    }

    /**
     * Puts a back button on the left and a text button on the right that toggles batch mode; the
     * text button is kept in rightTitleText so toggleBatchMode can relabel it. The bar is added to
     * modeltopLayout the first time and replaces the fragment already there otherwise;
     * commitAllowingStateLoss lets the commit proceed even after state has been saved.
     */
    private void setupNavigationBar() {
        NavigationBar navBar = NavigationBar.newInstance();

        View.OnClickListener backClick = v -> onBackClick(v);
        View.OnClickListener batchClick = v -> onBatchClick(v);

        float titleSize = getResources().getDimension(R.dimen.text_size_title);
        float marginLeft = getResources().getDimension(R.dimen.margin_plus_half);

        ImageView imageBtn = NavigationBar.createButton(
                LeaveAgentApprove.this,
                R.drawable.icon_chevron_left,
                null,
                null,
                Color.WHITE,
                backClick
        );

        rightTitleText = NavigationBar.createTextButton(
                LeaveAgentApprove.this,
                "批次核准",
                titleSize,
                Color.WHITE,
                batchClick
        );

        navBar.setLeftView(imageBtn);
        navBar.setRightView(rightTitleText, marginLeft);
        navBar.setTitle(getString(R.string.leave_agent_title));

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction trans = fm.beginTransaction();

        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            trans.add(R.id.modeltopLayout, navBar);
            trans.commitAllowingStateLoss();
        }
        else {
            trans.replace(R.id.modeltopLayout, navBar);
            trans.commitAllowingStateLoss();
        }
    }

    /**
     * The bottom batch button, visible only in batch mode, opens the batch confirmation.
     */
    private void setupBatchButton() {
        batchApproveLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showBatchApproveDialog();
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registers this activity with AppGlobals before the layout is set and the page is built.
        super.onCreate(savedInstanceState);
        AppGlobals.getInstance().pushActivity(this);
        setContentView(R.layout.activity_new_leave_agent_approve);
        initPage();
    }

    /**
     * Order matters: the globals and current user come first because the header views and every
     * request read them, and bindViews must precede the navigation bar and batch button setup that
     * use its views.
     */
    private void initPage() {
        appGlobals = AppGlobals.getInstance();
        userInfo = AccountManager.getInstance(this).getCurrentUser();

        bindViews();
        setupNavigationBar();
        setupBatchButton();
        try {
            // A null position or name shows as empty. A non-empty photo path is relative and gets
            // the base URL prepended; Glide shows the default account icon if loading fails. Any
            // exception here is logged and page setup carries on.
            positionText.setText(userInfo.getPosName() == null ? "" : userInfo.getPosName());
            nameText.setText(userInfo.getName() == null ? "" : userInfo.getName());
            String picUrl = userInfo.getPhotoPath();
            if (!"".equals(picUrl)) {
                picUrl = appGlobals.getTargetUrlBase() + picUrl;
                AppLog.debug(tag, "picurl = " + picUrl);
                Glide.with(this)
                        .load(picUrl)
                        .error(R.drawable.icon_account_default)
                        .into(accountImage);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The list and memo-rule requests go out before the loading dialog and adapter are
        // created; their reply handlers use both, so these replies must arrive after this method
        // has finished.
        loadApproveList();
        loadMemoRequire();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        adapter = new LeaveAgentAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    private void onBackClick(View v) {
        finishPage();
    }

    private void onBatchClick(View v) {
        toggleBatchMode();
    }

    private void finishPage() {
        finish();
    }

    /**
     * Flips the mode, zeroes both counters, clears every isBatch flag (header included) and
     * rebinds, so each entry into or exit from batch mode starts with nothing selected.
     */
    private void toggleBatchMode() {
        batchMode = !batchMode;
        batchTotal = 0;
        batchDone = 0;
        for (JSONObject obj : (List<JSONObject>) approveList) {
            try {
                obj.put("isBatch", false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        adapter.setItems(approveList);
        // In batch mode the right button shows the cancel label and the bottom batch button
        // appears; leaving batch mode restores the batch label and hides it.
        if (batchMode) {
            rightTitleText.setText("取消");
            batchApproveLayout.setVisibility(View.VISIBLE);
        } else {
            rightTitleText.setText("批次審核");
            batchApproveLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Saves the file under downloadName; completion comes back through onDownloadResult.
     */
    private void downloadFile(String url) {
        AppLog.debug(tag, "file url = " + url);
        DownloadUtil.downloadToStorage(this, url, downloadName);
    }

    @Override
    public void onDownloadResult(JSONObject result, final String path) {
        // Switches to the UI thread because the toast and file opening touch UI. From Android 10
        // (API 29) the path is parsed as a Uri; below that it is converted to a File, and an
        // IOException there is only logged.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(LeaveAgentApprove.this, "下載完成", Toast.LENGTH_LONG).show();
                AppLog.debug(tag, "path = " + path);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Uri uri = Uri.parse(path);
                    FileUtil.openUri(LeaveAgentApprove.this, uri);
                } else {
                    try {
                        File file = FileUtil.toFile(path);
                        FileUtil.openFile(LeaveAgentApprove.this, file);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onResultArray(JSONArray o, String apiName, JSONObject para) throws JSONException {
        // Every array reply dismisses the loading dialog first and is then dispatched on apiName;
        // para carries extra reply fields such as uuid, is_success and message.
        AppLog.debug(tag, "ApiName = " + apiName + " para = " + o + " extra = " + para);
        progressDialog.dismiss();
        String emptyText = "";
        switch (apiName) {
            // Reads config.is_memo_necessary_when_deny_reqleave from the first element; a missing
            // config sets the flag false, and an empty array leaves it as it was.
            case "check_memo_require":
                if (o.length() != 0) {
                    try {
                        JSONObject data = o.getJSONObject(0);
                        JSONObject value = data.has("config") ? data.getJSONObject("config") : new JSONObject();
                        memoRequiredWhenDeny = value.optBoolean("is_memo_necessary_when_deny_reqleave");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Builds the binary download address from the base URL and the reply's uuid, empty
            // when missing, and starts the download.
            case "getReqleaveDownload": {
                String fileUuid = para.has("uuid") ? para.getString("uuid") : emptyText;
                String url = appGlobals.getTargetUrlBase() + "/oauth_download/service/binary/" + fileUuid;
                downloadFile(url);
                break;
            }
            case "approve_list":
                showApproveList(o);
                break;
            // A first element with value 1 means the update succeeded and shows a toast. Otherwise
            // a dialog shows the reply's message, or a fixed fallback text, but only when
            // is_success is true; when neither holds nothing is shown. In batch mode every reply
            // counts toward batchDone, success or not.
            case "approve_result": {
                JSONObject resultJson = o.optJSONObject(0) == null ? new JSONObject() : o.optJSONObject(0);
                int value = resultJson.optInt("value");
                boolean isSuccess = para.optBoolean("is_success");
                if (batchMode) {
                    batchDone++;
                }
                if (value == 1) {
                    Toast.makeText(this, R.string.leave_agent_update_success, Toast.LENGTH_SHORT).show();
                }
                else if (isSuccess) {
                    String msg = para.has("message") ? para.getString("message") : emptyText;
                    if (msg.equals("")) {
                        msg = "假單審核失敗";
                    }
                    new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(msg).setPositiveButton(R.string.confirm, null).show();
                }
                // A batch leaves batch mode only when the number of results received equals the
                // number of requests sent. Every batch result increments batchDone, whether or not
                // its value is 1.
                if (batchTotal == batchDone && batchMode) {
                    toggleBatchMode();
                }
                // Outside batch mode the list reloads after every result, success or not. During a
                // batch it reloads once, right after the last result has turned batch mode off.
                if (!batchMode) {
                    loadApproveList();
                }
                break;
            }
            // The first element's eid is passed to the second request for the file picked by
            // fileKey; an empty array ends the flow with the dialog already dismissed.
            case "getReqleave":
                if (o.length() != 0) {
                    JSONObject data2 = o.getJSONObject(0);
                    String reqleaveEid = data2.has("eid") ? data2.getString("eid") : emptyText;
                    downloadReqleave(reqleaveEid);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onResult(JSONObject o, String apiName) {
        try {
            progressDialog.dismiss();
            String message = o.has("message") ? o.getString("message") : getString(R.string.unkoown_error);
            String msg = message.substring(message.indexOf(":") + 1);
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(msg).setPositiveButton(R.string.confirm, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces approveList with a new list rather than clearing the old one: header first, with
     * total set to the row count, so 3 rows give 4 entries. The adapter is then pointed at the new
     * list.
     */
    private void showApproveList(JSONArray o) throws JSONException {
        approveList = new ArrayList<>();
        JSONObject headerJson = new JSONObject();
        headerJson.put("header", 1);
        headerJson.put("total", o.length());
        approveList.add(headerJson);
        for (int i = 0; i < o.length(); i++) {
            JSONObject item = o.getJSONObject(i);
            approveList.add(item);
        }
        AppLog.debug(tag, "list = " + approveList);
        adapter.setItems(approveList);
    }

    /**
     * The action string selects the content: "approve" shows a plain confirmation, while "reject"
     * shows either a memo box or a plain confirmation depending on memoRequiredWhenDeny. Id, order
     * and revoke status are read when the dialog opens, not on confirm.
     */
    private void showApproveDialog(final JSONObject json, final String action) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.activity_new_leave_agent_approve_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(dialogView);
        ImageView approveImg = dialogView.findViewById(R.id.approveImg);
        AlleTextView titleText = dialogView.findViewById(R.id.titleText);
        EditText memoEdit = dialogView.findViewById(R.id.memoEdit);
        AlleTextView contentText = dialogView.findViewById(R.id.contentText);
        LinearLayout cancelLayout = dialogView.findViewById(R.id.cancelLinear);
        LinearLayout confirmLayout = dialogView.findViewById(R.id.confirmLinear);
        ImageView confirmImg = dialogView.findViewById(R.id.confirmImg);
        AlleTextView confirmText = dialogView.findViewById(R.id.confirmText);
        String userName;
        if (json.has("teaname")) {
            userName = json.optString("teaname");
        } else {
            userName = "";
        }
        final String docId = json.has("id") ? json.optString("id") : "";
        final String order = json.has("order") ? json.optString("order") : "";
        final String revokeStatus = json.optString("revoke_apply_status", "");
        if (!action.equals("reject")) {
            if (action.equals("approve")) {
                approveImg.setImageResource(R.drawable.icon_approve);
                titleText.setText(String.format("%s 假單核准", userName));
                memoEdit.setVisibility(View.GONE);
                contentText.setText("是否要核准此假單");
                contentText.setVisibility(View.VISIBLE);
                confirmText.setText("確認核准");
                confirmText.setTextColor(Color.parseColor("#2196f3"));
            }
        } else {
            approveImg.setImageResource(R.drawable.icon_not_approve);
            confirmText.setText("確認退回");
            confirmText.setTextColor(Color.parseColor("#ff5252"));
            if (memoRequiredWhenDeny) {
                titleText.setText(String.format("%s 假單退回事由", userName));
                memoEdit.setVisibility(View.VISIBLE);
                contentText.setVisibility(View.GONE);
            } else {
                titleText.setText(String.format("%s 假單退回", userName));
                memoEdit.setVisibility(View.GONE);
                contentText.setText("是否要退回此假單");
                contentText.setVisibility(View.VISIBLE);
            }
        }
        // The listeners below close over this dialog so either button can dismiss it.
        final AlertDialog dialog = builder.create();
        cancelLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

        // Approve sends result "1" with no memo; reject sends result "2" with the typed memo,
        // which may be empty when memos are optional. Any other action string only closes the
        // dialog.
        confirmLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!action.equals("reject")) {
                            if (action.equals("approve")) {
                                postApproveResult(revokeStatus, docId, "1", order, "");
                            }
                        } else if (memoRequiredWhenDeny && memoEdit.getText().toString().equals("")) {
                            Toast.makeText(LeaveAgentApprove.this, "事由不得為空", Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            postApproveResult(revokeStatus, docId, "2", order, memoEdit.getText().toString());
                        }
                        // The dialog closes in every branch except after the empty-memo toast,
                        // which keeps it open so the reviewer can enter a reason.
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    /**
     * Lists the selected rows in one confirmation and, on confirm, sends one approve request per
     * selected row.
     */
    private void showBatchApproveDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.activity_new_leave_agent_approve_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(dialogView);
        ImageView approveImg = dialogView.findViewById(R.id.approveImg);
        TextView titleText = dialogView.findViewById(R.id.titleText);
        EditText memoEdit = dialogView.findViewById(R.id.memoEdit);
        AlleTextView contentText = dialogView.findViewById(R.id.contentText);
        LinearLayout cancelLayout = dialogView.findViewById(R.id.cancelLinear);
        LinearLayout confirmLayout = dialogView.findViewById(R.id.confirmLinear);
        ImageView confirmImg = dialogView.findViewById(R.id.confirmImg);
        AlleTextView confirmText = dialogView.findViewById(R.id.confirmText);
        // The dialog is created before its views are filled in; those views live in dialogView, so
        // later text changes still show when it opens.
        final AlertDialog dialog = builder.create();
        String studyText = "";
        // Collects selected non-header rows, each prefixed with 、, e.g. two rows give 、「A B」、「C
        // D」; the leading mark is removed just below.
        for (JSONObject json : (List<JSONObject>) approveList) {
            String posname = json.optString("posname");
            String teaname = json.optString("teaname");
            boolean isBatch = json.optBoolean("isBatch");
            if (isBatch && !json.has("header")) {
                studyText = studyText.concat(String.format("、「%s %s」", posname, teaname));
            }
        }
        // drop the leading separator
        if (!studyText.equals("")) {
            studyText = studyText.substring(1);
        }
        String studyText2 = studyText;
        approveImg.setImageResource(R.drawable.icon_approve);
        titleText.setText("批次假單核准");
        memoEdit.setVisibility(View.GONE);
        contentText.setText(String.format("是否要批次核准%s假單", studyText2));
        contentText.setVisibility(View.VISIBLE);
        confirmText.setText("確認核准");
        confirmText.setTextColor(Color.parseColor("#2196f3"));
        cancelLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
        confirmLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Counts each request in batchTotal before sending it. With nothing
                        // selected no request goes out, batchTotal stays 0 and batch mode stays
                        // on. batchTotal is zeroed only by toggleBatchMode, so a second confirm in
                        // the same batch adds to the same total.
                        for (JSONObject json2 : (List<JSONObject>) approveList) {
                            String docId2 = json2.optString("id");
                            String order2 = json2.optString("order");
                            String revokeStatus2 = json2.optString("revoke_apply_status");
                            boolean isBatch2 = json2.optBoolean("isBatch");
                            if (isBatch2 && !json2.has("header")) {
                                batchTotal++;
                                postApproveResult(revokeStatus2, docId2, "1", order2, "");
                            }
                        }
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    /**
     * Requests rows for the current teacher and position with status "0"; teaid must parse as an
     * integer. Any exception is logged and the current list is left unchanged.
     */
    protected void loadApproveList() {
        try {
            JSONObject j = new JSONObject();
            j.put("teaid", Integer.parseInt(userInfo.getTeacherId()));
            j.put("posid", userInfo.getPosId());
            j.put("status", "0");
            LeaveAgentApi myLeaveAgentApi = new LeaveAgentApi(this);
            myLeaveAgentApi.getApproveList(this.appGlobals.getTargetUrlBase(), j, this.appGlobals.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the loading dialog, which the approve_result reply dismisses.
     */
    protected void postApproveResult(String revokeStatus, String docId, String result, String order, String memo) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject j = new JSONObject();
            // classify is "0006" when the row's revoke status is "1" and "0001" for every other
            // status, empty included.
            if (revokeStatus.equals("1")) {
                j.put("classify", "0006");
            }
            else {
                j.put("classify", "0001");
            }
            j.put("doc_id", docId);
            j.put("result", result);
            j.put("order", order);
            j.put("signer_id", userInfo.getTeacherId());
            j.put("posid", userInfo.getPosId());
            // The memo always starts with the signer's name: approve gives name:「核准」, reject with
            // no text gives name:「退回」, and reject with text gives name:「text」.
            if (result.equals("1")) {
                j.put("memo", String.format("%s:「核准」", userInfo.getName()));
            } else if (result.equals("2") && memo.equals("")) {
                j.put("memo", String.format("%s:「退回」", userInfo.getName()));
            } else {
                j.put("memo", String.format("%s:「%s」", userInfo.getName(), memo));
            }
            LeaveAgentApi myLeaveAgentApi = new LeaveAgentApi(this);
            myLeaveAgentApi.saveApproveResult(appGlobals.getTargetUrlBase(), j, appGlobals.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends an empty body; the reply, handled under check_memo_require, sets memoRequiredWhenDeny.
     */
    protected void loadMemoRequire() {
        try {
            JSONObject j = new JSONObject();
            LeaveAgentApi myLeaveAgentApi = new LeaveAgentApi(this);
            myLeaveAgentApi.checkMemoRequire(appGlobals.getTargetUrlBase(), j, appGlobals.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * First of the two attachment requests; its reply is handled under getReqleave, which passes
     * the record's eid on to downloadReqleave.
     */
    protected void fetchReqleave(String reqleaveId) {
        try {
            JSONObject j = new JSONObject();
            j.put("reqleave_id", reqleaveId);
            LeaveAgentApi myLeaveAgentApi = new LeaveAgentApi(this);
            myLeaveAgentApi.fetchReqleave(appGlobals.getTargetUrlBase(), j, appGlobals.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs only while the loading dialog is hidden; in the tap flow the getReqleave reply has just
     * dismissed it. It sends the eid with fileKey, and the reply handled under getReqleaveDownload
     * carries the uuid used to build the download address.
     */
    protected void downloadReqleave(String eid) {
        if (!progressDialog.isShowing()) {
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();
            try {
                JSONObject j = new JSONObject();
                j.put("eid", eid);
                j.put("file_key", fileKey);
                LeaveAgentApi myLeaveAgentApi = new LeaveAgentApi(this);
                myLeaveAgentApi.downloadReqleave(appGlobals.getTargetUrlBase(), j, appGlobals.getAccessToken());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
