package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.api.AccessTokenApi;
import api.FileUploadApi;
import app.api.LeaveAgentApi;
import app.core.AppGlobals;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import helper.ApiResultHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import app.download.DownloadCallback;
import app.download.FileUtil;

import headshot.PermissionChecker;

import app.listener.UploadResultListener;

import base.BaseActivity;

import user.UserInfo;

import app.date.DateTools;

public class NewLeaveAgentApply2 extends BaseActivity implements UploadResultListener, DownloadCallback {

    AlleTextView compLeaveText;
    private LinearLayout abroadFileLayout;
    private RecyclerView attachRecycler;
    private File photoFile;
    private Map colorMap;
    private String countryCode;

    private LinearLayout contentLayout, extraLayout;
    private AlleTextView dateRangeText;

    private LinearLayout cardLayout;
    private CheckBox optionCheckBox, confirmCheck;
    private RadioButton allDayRadio, morningRadio, afternoonRadio;

    private ProgressDialog progressDialog;
    private PermissionChecker personSearcher;
    private AppGlobals apiClient;
    private UserInfo userInfo;

    private ReasonAdapter attachAdapter;

    private boolean altDone;
    private EditText abroadMemoEdit;
    private final String[] abroadOptions;

    private ArrayList selectedPersons;
    private ArrayList candidateList;
    private JSONObject formData;
    private JSONObject detailJson;
    private JSONArray resultArray;
    private JSONArray recordArray;
    private JSONArray cycleDates;
    private final int[] optionValues;
    private boolean requireAlt;

    // ─── HTTP 請求 ────────────────────────────────────────────────────────────

    //查核教師於請假期間是否已有請假
    protected void checkTeacherLeave(String teaId, String type) {
        try {
            JSONObject postBody = new JSONObject();
            postBody.put("angular", "1");
            postBody.put("method", "checkTeacherHasLeave");
            postBody.put("date_info", cycleDates);
            postBody.put("teaid", teaId);

            // The request name is built from type. For example, type "X" gives
            // "getReqleaveTool_X", so each check type gets its own request name.
            new LeaveAgentApi(this).queryReqleaveTool(String.format("getReqleaveTool_%s", type), apiClient.getTargetUrlBase(), postBody, apiClient.getPushToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 查詢公差紀錄
    protected void loadOutRecords() {
        JSONObject postBody = new JSONObject();
        try {
            postBody.put("only_visible", "1");
            postBody.put("angular", "1");
            new LeaveAgentApi(this).queryReqout("getReqout", apiClient.getTargetUrlBase(), new JSONObject(), apiClient.getPushToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 查詢假別選項
    protected void loadReasons() {
        JSONObject postBody = new JSONObject();
        try {
            postBody.put("angular", "1");
            new LeaveAgentApi(this).queryReqreason("getReqreason", apiClient.getTargetUrlBase(), postBody, apiClient.getPushToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 查詢學校職稱
    protected void loadSchoolPositions() {
        try {
            JSONObject postBody = new JSONObject();
            postBody.put("angular", "1");
            new AccessTokenApi(this).getSchPosition("getSchposition", apiClient.getTargetUrlBase(), postBody, apiClient.getPushToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 查詢請假期間的代課課表
    protected void loadSubstituteSchedule() {
        try {
            JSONObject postBody = new JSONObject();
            // parseInt throws on a non-numeric or null teacher id. The catch below then swallows
            // it, and no request is sent.
            postBody.put("teaid", Integer.parseInt(userInfo.getTeacherId()));
            postBody.put("date_info", cycleDates);
            postBody.put("angular", "1");
            new LeaveAgentApi(this).querySublsn("getSubstituteClassSchedule", apiClient.getTargetUrlBase(), postBody, apiClient.getPushToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 查核請假人目前是否在校 及其職務代理人與代理期間狀態
    protected void loadTeacherStatus() {
        try {
            JSONObject postBody = new JSONObject();
            postBody.put("atschool", "1");
            postBody.put("getAltAndHoldInfo", "1");
            // The teacher id must be numeric. A parse failure is caught below and the status query
            // is silently skipped.
            postBody.put("teaid", Integer.parseInt(userInfo.getTeacherId()));
            postBody.put("angular", "1");
            new LeaveAgentApi(this).queryTeaStatue("getTeaStatus", apiClient.getTargetUrlBase(), postBody, apiClient.getPushToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 取得無法代課的教師清單
    protected void loadUnavailableSubstitutes() {
        // The progress dialog is shown before the request body is built, so it is already visible
        // even if building the body throws.
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject postBody = new JSONObject();
            postBody.put("method", "getUnavailableSubTeacherList2");
            postBody.put("angular", "1");
            JSONArray jary = new JSONArray();
            // Only rows with is_select true are sent. If none are checked, an empty jary is still
            // posted.
            for (JSONObject item : (ArrayList<JSONObject>) selectedPersons) {
                if (item.optBoolean("is_select")) {
                    JSONObject jot = new JSONObject();
                    jot.put("org_date", item.optString("lsn_date"));
                    jot.put("lesson", item.optString("lesson"));
                    jot.put("clsno", item.optString("clsno"));
                    jary.put(jot);
                }
            }
            postBody.put("jary", jary);
            new LeaveAgentApi(this).queryReqleaveTool("getUnavailableSubTeacherList", apiClient.getTargetUrlBase(), postBody, apiClient.getPushToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 送出或更新請假單
    protected void submitLeave() {
        try {
            JSONArray jarys = new JSONArray();
            // Every row goes into switch_info, selected or not. detailJson is changed in place, so
            // calling this again overwrites the same keys.
            if (selectedPersons.size() > 0) {
                for (JSONObject item : (ArrayList<JSONObject>) selectedPersons)
                    jarys.put(item);
            }
            detailJson.put("switch_info", jarys);
            detailJson.put("angular", "1");
            LeaveAgentApi leaveApi = new LeaveAgentApi(this);
            // altDone selects between the two requests: setReqleave updates an existing leave, and
            // newReqleave inserts a new one.
            if (altDone)
                leaveApi.updateReqleave("setReqleave", apiClient.getTargetUrlBase(), detailJson, apiClient.getPushToken());
            else
                leaveApi.insertReqleave("newReqleave", apiClient.getTargetUrlBase(), detailJson, apiClient.getPushToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //確認假別是否需要代課人
    protected void loadRequiredAlt() {
        try {
            JSONObject postBody = new JSONObject();
            postBody.put("angular", "1");
            new LeaveAgentApi(this).getReruireAlt(apiClient.getTargetUrlBase(), postBody, apiClient.getPushToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ─── 檔案上傳 ─────────────────────────────────────────────────────────────

    // 上傳附件
    protected void uploadAttachment(String filePath, int requestCode) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            // When offline, only a toast is shown and no upload request is made. Only
            // JSONException is caught.
            if (apiClient.isNetworkAvailable(this)) {
                JSONObject postBody = new JSONObject();
                postBody.put("file", filePath);
                FileUploadApi uploadApi = new FileUploadApi(this);
                uploadApi.upload(apiClient.getTargetUrlBase(), postBody, apiClient.getPushToken(), filePath, requestCode);
            } else {
                Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // ─── Activity 生命週期 ────────────────────────────────────────────────────

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 9981:
                if (resultCode == Activity.RESULT_OK) {
                    // photoFile must be set before this request is started. If it is null, nothing
                    // is saved and an error dialog asks the user to try again.
                    if (photoFile != null) {
                        personSearcher.savePhoto(photoFile);
                        addAttachmentView(photoFile.getAbsolutePath());
                    } else {
                        showErrorDialog(getString(R.string.error), "請重新嘗試");
                    }
                }
                break;
            case 9973:
                if (data != null) {
                    String path = FileUtil.getPath(this, data.getData());
                    File file = new File(path);
                    // A picked file is listed only if the resolved path exists on disk. This
                    // branch does not check resultCode, so a null data intent is the only way it
                    // is skipped.
                    if (file.exists()) {
                        addAttachmentView(path);
                    } else {
                        showErrorDialog(getString(R.string.error), "找不到檔案");
                    }
                }
                break;
            case 101:
                // Only result codes above zero are accepted here. RESULT_OK (-1) and
                // RESULT_CANCELED (0) skip the block. data must be non-null on this path, because
                // only JSONException is caught.
                if (resultCode > 0) {
                    try {
                        String content = data.getStringExtra("req_memo");
                        double duration = data.getDoubleExtra("total_need", 0);
                        // total_need is split into day, hour and minute parts for the label. The
                        // same double is passed three times with a different part name.
                        int days = ApiResultHelper.extractPart(duration, "days");
                        int hours = ApiResultHelper.extractPart(duration, "hours");
                        int minutes = ApiResultHelper.extractPart(duration, "minutes");
                        formData.put("req_memo", content);
                        // The message starts with two spaces because the ImageSpan covers index 0
                        // to 1. That first space is replaced by the icon, and the second keeps a
                        // gap before the text.
                        String msg = String.format("  已選擇補休單(%s日%s時%s分)", days, hours, minutes);
                        Bitmap originalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_correct_green);
                        int desiredWidth = (int) getResources().getDimension(R.dimen.pic_size_half); // 調整寬度
                        Bitmap resizedBitmap = PermissionChecker.resizeBitmap(originalBitmap, desiredWidth);

                        ImageSpan imageSpan = new ImageSpan(this, resizedBitmap, ImageSpan.ALIGN_BASELINE);
                        SpannableString spannable = new SpannableString(msg);
                        spannable.setSpan(new UnderlineSpan(), 0, msg.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE); // 添加底線樣式
                        spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#09b7b7")), 0, msg.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        // The icon span must stay exactly one character long. A longer span would
                        // hide the start of the text behind the bitmap.
                        spannable.setSpan(imageSpan, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        compLeaveText.setText(spannable);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is registered with AppGlobals before its layout is inflated.
        AppGlobals.getInstance().pushActivity(this);
        setContentView(R.layout.activity_new_leave_agent_apply2);
        initViews();
    }

    // ─── 代課人 RecyclerView Adapter ──────────────────────────────────────────

    // 需代課課程清單的 Adapter
    class SubstituteAdapter extends RecyclerView.Adapter {
        /**
         * Lists the lessons read from the shared selected-persons list. Each row is a JSONObject
         * that the adapter edits in place.
         */
        private final LayoutInflater inflater;
        Context context;

        public SubstituteAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        /** 更新選取狀態面板可見性 */
        private void updateEmptyState() {
            // The option panel is hidden first and shown again as soon as one checked row is
            // found. With an empty list it stays hidden.
            getOptionPanel(NewLeaveAgentApply2.this).setVisibility(View.GONE);
            for (JSONObject item : (ArrayList<JSONObject>) getSelectedPersons(NewLeaveAgentApply2.this)) {
                if (item.optBoolean("is_select")) {
                    getOptionPanel(NewLeaveAgentApply2.this).setVisibility(View.VISIBLE);
                    break;
                }
            }
        }

        @Override
        public int getItemCount() {
            return getSelectedPersons(NewLeaveAgentApply2.this).size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            SubstituteViewHolder viewHolder = (SubstituteViewHolder) holder;
            JSONObject jot = (JSONObject) getSelectedPersons(NewLeaveAgentApply2.this).get(position);
            String rollDate = jot.optString("lsn_date");
            String lesson = jot.optString("lesson_desc");
            String className = jot.optString("clsname");
            String subject = jot.optString("subno_org_desc");
            boolean isSelected = jot.optBoolean("is_select");
            String subLeader = jot.optString("sub_leader");
            String subLeaderStr = jot.optString("sub_leader_str");
            jot.optString("sub_teaid");
            String subteaName = jot.optString("sub_teaname");
            jot.optString("tealib");
            getSubmitHelper(NewLeaveAgentApply2.this).builder()
                    .cornerRadius(getDaysTotal(NewLeaveAgentApply2.this))
                    .stroke(1f, "#dcdcdc")
                    .outline(1f, "#dcdcdc")
                    .applyTo(viewHolder.contentLayout);

            getSubmitHelper(NewLeaveAgentApply2.this).builder()
                    .solidColor("#08a292")
                    .cornerRadii(getDaysTotal(NewLeaveAgentApply2.this), 0, getDaysTotal(NewLeaveAgentApply2.this), 0)
                    .applyTo(viewHolder.lessonLayout);

            // Holders are recycled, so the date header is hidden first and shown only where it
            // applies.
            viewHolder.dateText.setVisibility(View.GONE);
            String title = String.format("代課日期：%s", DateTools.formatByStyle(rollDate, true, "93"));
            // 同一日期只在第一筆顯示日期標題
            if (position == 0) {
                viewHolder.dateText.setVisibility(View.VISIBLE);
                viewHolder.dateText.setText(title);
            } else if (position != 0) {
                String prevRollDate = ((JSONObject) getSelectedPersons(NewLeaveAgentApply2.this).get(position - 1)).optString("lsn_date");
                if (!rollDate.equals(prevRollDate)) {
                    viewHolder.dateText.setVisibility(View.VISIBLE);
                    viewHolder.dateText.setText(title);
                }
            }
            viewHolder.lessonText.setText(lesson);
            viewHolder.classNameText.setText(className);
            viewHolder.subjectText.setText(subject);
            viewHolder.lessonCheckBox.setChecked(isSelected);
            // Binding can only show the option panel, never hide it. Hiding is left to
            // updateEmptyState and applySubstitute.
            if (isSelected) {
                getOptionPanel(NewLeaveAgentApply2.this).setVisibility(View.VISIBLE);
            }

            // 顯示代課教師姓名
            if (!StringUtil.isBlank(subteaName)) {
                viewHolder.removeButton.setVisibility(View.VISIBLE);
                viewHolder.substituteNameText.setTextColor(Color.BLACK);
                viewHolder.substituteNameText.setText(subteaName);
            } else {
                viewHolder.removeButton.setVisibility(View.GONE);
                viewHolder.substituteNameText.setTextColor(Color.parseColor("#f45353"));
                viewHolder.substituteNameText.setText("未排代");
            }
            // The tutor label is shown only when sub_leader is non-blank. Its text is reset in the
            // other branch so a recycled holder does not keep an old label.
            if (!StringUtil.isBlank(subLeader)) {
                viewHolder.tutorTypeText.setVisibility(View.VISIBLE);
                viewHolder.tutorTypeText.setText(subLeaderStr);
            } else {
                viewHolder.tutorTypeText.setVisibility(View.GONE);
                viewHolder.tutorTypeText.setText("");
            }

            viewHolder.lessonCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The checkbox writes straight into the row's JSONObject in the shared
                        // list. Because of this, the state survives rebinding and is what
                        // applySubstitute and loadUnavailableSubstitutes read.
                        if (viewHolder.lessonCheckBox.isChecked()) {
                            jot.put("is_select", true);
                        } else {
                            jot.put("is_select", false);
                        }
                        updateEmptyState();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            viewHolder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // A rapid repeat tap does nothing. Otherwise the five substitute keys
                        // written by applySubstitute are removed, and the row shows "未排代" in red
                        // again.
                        if (getLeaveData(NewLeaveAgentApply2.this).isRapidTap()) ;
                        else {
                            jot.remove("sub_leader");
                            jot.remove("sub_leader_str");
                            jot.remove("sub_teaid");
                            jot.remove("sub_teaname");
                            jot.remove("tealib");
                            SubstituteAdapter.this.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }
            });

        }


        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View rootView = inflater.inflate(R.layout.activity_new_leave_agent_apply2_substitute_items, parent, false);
            return new SubstituteViewHolder(rootView);
        }

        class SubstituteViewHolder extends RecyclerView.ViewHolder {
            /**
             * 日期
             */
            AlleTextView dateText;

            /**
             * 內容
             */
            LinearLayout contentLayout;
            /**
             * 節次
             */
            AlleTextView lessonText;

            /**
             * 班級
             */
            AlleTextView classNameText;

            /**
             * 科目
             */
            AlleTextView subjectText;

            /**
             * 姓名
             */
            AlleTextView substituteNameText;

            /**
             * 節次區塊
             */
            LinearLayout lessonLayout;

            /**
             * 刪除圖示
             */
            ImageView removeButton;

            /**
             * 班導
             *
             */
            AlleTextView tutorTypeText;
            CheckBox lessonCheckBox;

            /**
             * @param itemView 項目視圖
             */
            SubstituteViewHolder(View itemView) {
                super(itemView);
                dateText = itemView.findViewById(R.id.textview_substitute_date);
                contentLayout = itemView.findViewById(R.id.linear_substitute_content);
                lessonLayout = itemView.findViewById(R.id.linear_lesson);
                lessonText = itemView.findViewById(R.id.textview_lesson);
                classNameText = itemView.findViewById(R.id.textview_class_name);
                subjectText = itemView.findViewById(R.id.textview_subject_name);
                substituteNameText = itemView.findViewById(R.id.textview_substitute_teaname);
                removeButton = itemView.findViewById(R.id.remove_button);
                tutorTypeText = itemView.findViewById(R.id.textview_tutor_type);
                lessonCheckBox = itemView.findViewById(R.id.checkbox_lesson);
            }
        }
    }

    // 選擇代課教師清單的 Adapter
    class ReasonAdapter extends RecyclerView.Adapter {
        /**
         * Lists candidate teachers for substitution. filteredItems is the only list that is shown
         * or indexed by position.
         */
        private final LayoutInflater inflater;
        ArrayList allItems = new ArrayList<>();
        ArrayList filteredItems = new ArrayList<>();
        boolean externalMode = false;

        Context context;

        public ReasonAdapter(Context context, ArrayList rows, String rawTitle) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            setData(rows, rawTitle);
        }

        private void applySubstitute(String teaId, String teaName) {
            try {
                // Every row whose is_select is true gets the same teacher. is_select is then reset
                // to false, so the next pick starts with nothing checked.
                for (JSONObject item : (ArrayList<JSONObject>) getSelectedPersons(NewLeaveAgentApply2.this)) {
                    if (item.optBoolean("is_select")) {
                        if (getSubstituteTutorCheckBox(NewLeaveAgentApply2.this).isChecked()) {
                            // The leader value is "1", "2" or "3" for the all-day, morning or
                            // afternoon radio. If none is checked, both fields are stored as empty
                            // strings rather than removed.
                            String leaderValue = "";
                            String leaderText = "";
                            if (getAllDayRadio(NewLeaveAgentApply2.this).isChecked()) {
                                leaderValue = "1";
                                leaderText = getAllDayRadio(NewLeaveAgentApply2.this).getText().toString();
                            } else if (getMorningRadio(NewLeaveAgentApply2.this).isChecked()) {
                                leaderValue = "2";
                                leaderText = getMorningRadio(NewLeaveAgentApply2.this).getText().toString();
                            } else if (getAfternoonRadio(NewLeaveAgentApply2.this).isChecked()) {
                                leaderValue = "3";
                                leaderText = getAfternoonRadio(NewLeaveAgentApply2.this).getText().toString();
                            }
                            item.put("sub_leader", leaderValue);
                            item.put("sub_leader_str", leaderText);
                        } else {
                            item.remove("sub_leader");
                            item.remove("sub_leader_str");
                        }
                        item.put("sub_teaid", teaId);
                        item.put("sub_teaname", teaName);
                        // A pick made in external mode is tagged "10", otherwise "00". applyFilter
                        // and the reason label compare against these same values.
                        item.put("tealib", externalMode ? "10" : "00");
                        item.put("is_select", false);
                    }
                }
                // All selected rows are updated before this single refresh. After that, the option
                // panel is hidden and the picker dialog is closed.
                getSubstituteAdapter(NewLeaveAgentApply2.this).notifyDataSetChanged();
                getOptionPanel(NewLeaveAgentApply2.this).setVisibility(View.GONE);
                getSubstituteDialog(NewLeaveAgentApply2.this).dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return filteredItems.size();
        }

        public void applyFilter() {
            filteredItems.clear();
            // With the checkbox on, a teacher is hidden only when the data map has an entry for
            // that id whose tealib matches the current mode. Teachers with no map entry, or with
            // the other mode's tag, stay listed.
            if (getOnlySubstituteCheckBox(NewLeaveAgentApply2.this).isChecked()) {
                for (JSONObject source : (ArrayList<JSONObject>) allItems) {
                    String teaId = source.optString(externalMode ? "id" : "teaid");
                    if (getDataMap(NewLeaveAgentApply2.this).containsKey(teaId)) {
                        String tealib = ((JSONObject) getDataMap(NewLeaveAgentApply2.this).get(teaId)).optString("tealib");
                        if ((externalMode && "10".equals(tealib)) || (!externalMode && "00".equals(tealib))) {
                            continue;
                        }
                    }
                    filteredItems.add(source);
                }

            } else {
                // A shallow copy is needed here because filteredItems is cleared at the start of
                // each filter pass. If it were the same list as allItems, the next clear() would
                // also erase the source rows.
                filteredItems = (ArrayList) allItems.clone();
            }
            notifyDataSetChanged();
        }

        public void setData(ArrayList rows, String rawTitle) {
            // allItems holds the caller's list itself, not a copy, so later changes to rows show
            // up on the next applyFilter.
            allItems = rows;
            // Only this exact title switches the adapter to external mode. Lookups then use the
            // keys id/out_name instead of teaid/teaname.
            externalMode = "外聘教師".equals(rawTitle);
            applyFilter();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            TeacherViewHolder viewHolder = (TeacherViewHolder) holder;
            JSONObject jot = (JSONObject) filteredItems.get(position);
            String nameValue = jot.optString(externalMode ? "out_name" : "teaname");
            String linkedId = jot.optString(externalMode ? "id" : "teaid");

            // Rows alternate background colours: odd positions use #f9f9f9 and even positions use
            // #ffffff.
            viewHolder.layout.setBackgroundColor(Color.parseColor(position % 2 != 0 ? "#f9f9f9" : "#ffffff"));
            String start = "#01a492";
            String end = "#018472";
            getSubmitHelper(NewLeaveAgentApply2.this).builder()
                    .gradient(start, end)
                    .cornerRadius(getDaysTotal(NewLeaveAgentApply2.this))
                    .padding(getHoursTotal(NewLeaveAgentApply2.this), getHoursTotal(NewLeaveAgentApply2.this), getMinutesTotal(NewLeaveAgentApply2.this), getMinutesTotal(NewLeaveAgentApply2.this))
                    .applyTo(viewHolder.actionButton);
            viewHolder.nameText.setText(nameValue);
            // The reason label is cleared first because holders are recycled. It is shown only for
            // teachers that the current mode's filter would hide.
            viewHolder.reasonText.setVisibility(View.GONE);
            viewHolder.reasonText.setText("");
            if (getDataMap(NewLeaveAgentApply2.this).containsKey(linkedId)) {
                String tealib = ((JSONObject) getDataMap(NewLeaveAgentApply2.this).get(linkedId)).optString("tealib");
                if ((externalMode && "10".equals(tealib)) || (!externalMode && "00".equals(tealib))) {
                    viewHolder.reasonText.setVisibility(View.VISIBLE);
                    String reason = ((JSONObject) getDataMap(NewLeaveAgentApply2.this).get(linkedId)).optString("reason");
                    viewHolder.reasonText.setText(reason);
                }
            }
            viewHolder.actionButton.setVisibility(View.VISIBLE);
            viewHolder.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The id and name captured for this row are handed to applySubstitute. These
                    // are id/out_name in external mode and teaid/teaname otherwise.
                    applySubstitute(linkedId, nameValue);
                }
            });
        }


        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View rootView = inflater.inflate(R.layout.dialog_new_leave_agent_apply2_choose_substitute_items, parent, false);
            return new TeacherViewHolder(rootView);
        }

        class TeacherViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            AlleTextView nameText;
            AlleTextView reasonText;
            AlleTextView actionButton;

            TeacherViewHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                nameText = itemView.findViewById(R.id.textview_teaname);
                reasonText = itemView.findViewById(R.id.textview_cannot_substitue_reason);
                actionButton = itemView.findViewById(R.id.action_button);
            }
        }
    }
}
