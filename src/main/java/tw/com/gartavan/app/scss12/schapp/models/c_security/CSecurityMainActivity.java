/*
 * Shows a list of warning notices for the signed-in teacher and lets them mark a notice as read or
 * open a case. loadEarlyWarnings fetches records through SelnoTorApi, and bindWarningList reshapes
 * each record into a flat JSONObject kept in warningItems. The RecyclerAdapter then calls bindItem
 * for each row, and bindItem hands the row to four binders whose layout depends on warningType.
 * Each row's expansion state is stored in its own JSON item. Marking a notice read posts the
 * user's uuid and reloads the whole list on success. One progressDialog is shared by both
 * requests: it is shown before each call and dismissed in the callbacks.
 */
package tw.com.gartavan.app.scss12.schapp.models.c_security;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;

import api.client.ApiRequest;

import app.core.AppLog;
import app.core2.AccountManager;
import app.date.DateTools;
import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;

import base.BaseActivity;

import selnotor.SelnoTorApi;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.pub.SchTabLayout;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import user.UserInfo;

public class CSecurityMainActivity extends BaseActivity {

    /**
     * Used only as labels in the debug log lines written by the two request callbacks.
     */
    private static final String GET_EARLY_WARNING_CALL_NAME = "getEarlyWarningList";
    private static final String READ_EARLY_WARNING_CALL_NAME = "readEarlyWarning";

    /**
     * Decides which row layout the binders draw and how bindWarningList reshapes each server
     * record; the field below starts as earlyWarning.
     */
    public enum WarningType { schoolSecurity, earlyWarning }

    /** 使用者 session information */
    private UserInfo userSession;

    /** 使用者操作 loading dialog */
    private ProgressDialog progressDialog;

    private SchTabLayout tabLayout;
    private androidx.recyclerview.widget.RecyclerView recyclerView;
    private AlleTextView noDataView;
    private RecyclerAdapter warningAdapter;
    private NavigationBar navigationBar;

    /**
     * Holds one reshaped JSONObject per server record; bindWarningList clears and refills it and
     * then passes it to warningAdapter.setData.
     */
    private java.util.List warningItems = new java.util.ArrayList();
    private WarningType warningType = WarningType.earlyWarning;
    /**
     * Read only by setupNavigationBar, to choose the screen title.
     */
    private int tabIndex = 0; // 0: 校安, 1: 預警

    /**
     * Reads keys that bindWarningList wrote; the "view content" link is shown only for
     * schoolSecurity and opens the detail screen for the row's case_no.
     */
    private void bindHeader(ItemHolder holder, JSONObject item) {
        AlleTextView idView = holder.getView(R.id.tv_id);
        AlleTextView schoolNameView = holder.getView(R.id.tv_school_name);
        AlleTextView pushContentView = holder.getView(R.id.tv_push_content);
        AlleTextView viewContentView = holder.getView(R.id.tv_view_content);

        idView.setText(item.optString("id_text"));
        schoolNameView.setText(item.optString("school_name"));
        pushContentView.setText(item.optString("push_content"));
        viewContentView.setVisibility(warningType == WarningType.schoolSecurity ? View.VISIBLE : View.GONE);
        viewContentView.setOnClickListener(v -> openDetail(item, v));
    }

    /**
     * is_read comes from the record-level readDate in bindWarningList; only schoolSecurity rows
     * change colour with it, and earlyWarning rows always get the same colours as an unread
     * schoolSecurity row.
     */
    private void bindReadState(ItemHolder holder, JSONObject item) {
        boolean isRead = item.optBoolean("is_read", false);
        LinearLayout idTagBg = (LinearLayout) holder.getView(R.id.ll_id_tag);
        AlleTextView idView = holder.getView(R.id.tv_id);
        ViewStyler styler = ViewStyler.with(this);
        if (warningType == WarningType.schoolSecurity) {
            if (isRead) {
                idView.setTextColor(Color.parseColor("#333333"));
                styler.cornerRadius(15).backgroundColor("#E8E8E8").applyTo(idTagBg);
            } else {
                idView.setTextColor(Color.parseColor("#2564BA"));
                styler.cornerRadius(15).backgroundColor("#E8F5FC").applyTo(idTagBg);
            }
        } else {
            idView.setTextColor(Color.parseColor("#2564BA"));
            styler.cornerRadius(15).backgroundColor("#E8F5FC").applyTo(idTagBg);
        }
    }

    /**
     * Each section row's visibility is set in both branches, so a recycled holder never keeps rows
     * from the other layout. For earlyWarning, the read-time row shows either this teacher's own
     * read time or the confirm button, based on user_has_read.
     */
    private void bindDetailSection(ItemHolder holder, JSONObject item) {
        LinearLayout reportCondition = (LinearLayout) holder.getView(R.id.ll_report_condition);
        AlleTextView reportConditionValue = holder.getView(R.id.tv_report_condition_value);
        LinearLayout warningCondition = (LinearLayout) holder.getView(R.id.ll_warning_condition);
        LinearLayout warningConditionValue = holder.getView(R.id.ll_warning_condition_value);
        LinearLayout caseReview = (LinearLayout) holder.getView(R.id.ll_case_review);
        AlleTextView caseReviewValue = holder.getView(R.id.tv_case_review_value);
        LinearLayout schoolReportTime = (LinearLayout) holder.getView(R.id.ll_school_report_time);
        AlleTextView schoolReportTimeValue = holder.getView(R.id.tv_school_report_time_value);
        LinearLayout warningNotifyTime = (LinearLayout) holder.getView(R.id.ll_warning_notify_time);
        AlleTextView warningNotifyTimeValue = holder.getView(R.id.tv_warning_notify_time_value);
        LinearLayout pushTime = (LinearLayout) holder.getView(R.id.ll_push_time);
        AlleTextView pushTimeValue = holder.getView(R.id.tv_push_time_value);
        LinearLayout readTime = (LinearLayout) holder.getView(R.id.ll_read_time);
        AlleTextView readTimeValue = holder.getView(R.id.tv_read_time_value);
        AlleTextView confirmRead = holder.getView(R.id.tv_confirm_read);

        if (warningType == WarningType.schoolSecurity) {
            reportCondition.setVisibility(View.VISIBLE);
            bindConditionLinks(reportConditionValue, item.optJSONArray("conditions"), false);
            warningCondition.setVisibility(View.GONE);
            schoolReportTime.setVisibility(View.VISIBLE);
            schoolReportTimeValue.setText(item.optString("notify_time"));
            warningNotifyTime.setVisibility(View.GONE);
            pushTime.setVisibility(View.VISIBLE);
            pushTimeValue.setText(item.optString("push_time"));
            caseReview.setVisibility(View.GONE);
            readTime.setVisibility(View.GONE);
        } else {
            reportCondition.setVisibility(View.GONE);
            warningCondition.setVisibility(View.VISIBLE);
            bindWarningConditions(warningConditionValue, item.optJSONArray("conditions"));
            schoolReportTime.setVisibility(View.GONE);
            warningNotifyTime.setVisibility(View.VISIBLE);
            warningNotifyTimeValue.setText(item.optString("notify_time"));
            pushTime.setVisibility(View.GONE);
            caseReview.setVisibility(View.VISIBLE);
            bindCaseReviewLinks(caseReviewValue, item.optJSONArray("case_review_list"));
            readTime.setVisibility(View.VISIBLE);
            boolean hasRead = item.optBoolean("user_has_read", false);
            if (hasRead) {
                readTimeValue.setVisibility(View.VISIBLE);
                confirmRead.setVisibility(View.GONE);
                readTimeValue.setText(item.optString("user_read_time"));
            } else {
                readTimeValue.setVisibility(View.GONE);
                confirmRead.setVisibility(View.VISIBLE);
            }
        }

        // Styling and the click listener are applied in both modes; the listener posts the item's
        // userUuid through markAsRead.
        ViewStyler.with(this)
                .backgroundColor("#4F9B49")
                .padding(0, 0, 8, 8)
                .cornerRadius(5)
                .applyTo(confirmRead);
        confirmRead.setOnClickListener(v -> markAsRead(item, v));
    }

    /**
     * Expansion state lives in the item JSON under "isExpanded", and a missing key means
     * collapsed, so the state survives view recycling; the personnel list is rebuilt only while
     * the row is expanded.
     */
    private void bindPersonnelToggle(ItemHolder holder, JSONObject item, int position) {
        AlleTextView queryReadList = holder.getView(R.id.tv_query_read_list);
        android.view.View divider = holder.getView(R.id.view_divider);
        LinearLayout relatedPersonnel = (LinearLayout) holder.getView(R.id.ll_related_personnel);
        LinearLayout personnelList = (LinearLayout) holder.getView(R.id.ll_personnel_list);

        boolean isExpanded = item.optBoolean("isExpanded", false);

        divider.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
        relatedPersonnel.setVisibility(isExpanded ? View.VISIBLE : View.GONE);

        queryReadList.setText(isExpanded ? "收合讀取列表" : "查詢讀取列表");
        // The lambda captures the state at bind time; toggleExpanded stores its inverse, and the
        // rebind triggered by notifyItemChanged captures the new value.
        queryReadList.setOnClickListener(v -> toggleExpanded(item, isExpanded, position, v));

        if (isExpanded) {
            bindPersonnel(personnelList, item.optJSONArray("personnel_list"));
        }
    }

    /**
     * Builds one clickable span per reviewed case, separated by "、". For names A and B the text is
     * "A、B", with spans covering 0–1 and 2–3 and the separator at 2. A missing or empty list
     * leaves the text blank.
     */
    private void bindCaseReviewLinks(AlleTextView textView, JSONArray reviewList) {
        if (reviewList == null || reviewList.length() == 0) {
            textView.setText("");
            return;
        }

        android.text.SpannableStringBuilder builder = new android.text.SpannableStringBuilder();
        for (int i = 0; i < reviewList.length(); i++) {
            JSONObject reviewItem = reviewList.optJSONObject(i);
            String name = reviewItem.optString("name");
            String caseNo = reviewItem.optString("case_no");

            // start and end bracket only the name just appended, so the span never covers the
            // separator.
            int start = builder.length();
            builder.append(name);
            int end = builder.length();

            // Name and caseNo both hold the same custom2 basno value, so the visible link text is
            // also the case number that is opened.
            builder.setSpan(new android.text.style.ClickableSpan() {
                @Override
                public void onClick(android.view.View widget) {
                    Intent intent = new Intent(CSecurityMainActivity.this, CSecurityDetailActivity.class);
                    intent.putExtra("case_no", caseNo);
                    startActivity(intent);
                }

                @Override
                public void updateDrawState(android.text.TextPaint ds) {
                    // Underline and colour are set after the super call so they replace the
                    // default link styling.
                    super.updateDrawState(ds);
                    ds.setUnderlineText(true);
                    ds.setColor(android.graphics.Color.parseColor("#007BA1"));
                }
            }, start, end, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The separator is added only between entries, never after the last one; the black
            // span keeps it from taking the link colour.
            if (i < reviewList.length() - 1) {
                builder.append("、");
                builder.setSpan(new android.text.style.ForegroundColorSpan(android.graphics.Color.BLACK),
                        builder.length() - 1, builder.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        textView.setText(builder);
        // LinkMovementMethod is what routes taps to the ClickableSpans; without it the links would
        // be drawn but would not respond.
        textView.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());
    }

    /**
     * Each name opens a dialog titled with that name and showing its desc. With
     * newLineBetweenItems false (the only call here), items are joined by " 、 " and desc is not
     * shown inline; with true, each desc follows its name after " ， " and items go on separate
     * lines. A missing or empty list shows "無".
     */
    private void bindConditionLinks(AlleTextView textView, JSONArray conditions, boolean newLineBetweenItems) {
        if (conditions == null || conditions.length() == 0) {
            textView.setText("無");
            return;
        }

        android.text.SpannableStringBuilder builder = new android.text.SpannableStringBuilder();
        for (int i = 0; i < conditions.length(); i++) {
            JSONObject conditionItem = conditions.optJSONObject(i);
            String name = conditionItem.optString("name");
            String desc = conditionItem.optString("desc");

            int start = builder.length();
            builder.append(name);
            int end = builder.length();

            builder.setSpan(new android.text.style.ClickableSpan() {
                @Override
                public void onClick(android.view.View widget) {
                    StyledDialogBuilder.with(CSecurityMainActivity.this)
                            .setTitle("編號：" + name)
                            .setMessageText(desc)
                            .show();
                }

                @Override
                public void updateDrawState(android.text.TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(true);
                    ds.setColor(android.graphics.Color.parseColor("#007BA1"));
                }
            }, start, end, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // optString returns "" for a missing key, so an absent desc adds no trailing text.
            if (newLineBetweenItems && !desc.isEmpty()) {
                builder.append(" ， ").append(desc);
            }

            // No separator after the last item; for three items there are two separators.
            if (i < conditions.length() - 1) {
                builder.append(newLineBetweenItems ? "\n" : " 、 ");
            }
        }

        textView.setText(builder);
        textView.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());
    }

    /**
     * The container is cleared first because recycled holders reuse it. Each condition becomes a
     * horizontal row with a clickable, underlined warnType and a red frequency suffix. A null list
     * leaves the container empty.
     */
    private void bindWarningConditions(LinearLayout container, JSONArray conditions) {
        container.removeAllViews();
        if (conditions == null) return;

        for (int i = 0; i < conditions.length(); i++) {
            JSONObject conditionItem = conditions.optJSONObject(i);
            String warnType = conditionItem.optString("warnType");
            String mlibname = conditionItem.optString("mlibname");
            String slibname = conditionItem.optString("slibname");
            String freqStr = conditionItem.optString("freqStr");

            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);

            AlleTextView warnTypeView = new AlleTextView(this);
            warnTypeView.setText(warnType);
            warnTypeView.setTextColor(Color.parseColor("#007BA1"));
            // The underline flag is ORed onto the existing paint flags so other flags are kept.
            warnTypeView.setPaintFlags(warnTypeView.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);
            warnTypeView.setOnClickListener(v -> showCaseDialog(mlibname, slibname, warnType, v));

            AlleTextView freqView = new AlleTextView(this);
            // A freqStr of X is shown as "，X" directly after the warnType text.
            freqView.setText(String.format("，%s", freqStr));
            freqView.setTextColor(Color.parseColor("#FF0000"));

            row.addView(warnTypeView);
            row.addView(freqView);
            container.addView(row);
        }
    }

    /**
     * The message is mlibname, plus slibname in full-width parentheses when slibname holds a real
     * value. The "null" check covers JSON nulls, which optString renders as that text. For
     * example, M and S give "M（S）", while an empty slibname gives "M".
     */
    private void showCaseDialog(String mlibname, String slibname, String warnType, View view) {
        String libName = mlibname;
        if (slibname != null && !slibname.isEmpty() && !"null".equals(slibname)) {
            libName += "（" + slibname + "）";
        }
        StyledDialogBuilder.with(this)
                .setTitle(warnType)
                .setMessageText(libName)
                .show();
    }

    /**
     * Inflates one row per person with attachToRoot false and adds each row by hand. The time text
     * "未讀", which bindWarningList sets when readTime is missing, is drawn red; any other time is
     * grey. The container is cleared because it is rebound on each expand.
     */
    private void bindPersonnel(LinearLayout container, JSONArray personnelList) {
        container.removeAllViews();
        if (personnelList == null) return;

        for (int i = 0; i < personnelList.length(); i++) {
            JSONObject personItem = personnelList.optJSONObject(i);

            android.view.View personView = getLayoutInflater().inflate(
                    R.layout.item_c_security_personnel, container, false);

            AlleTextView nameView = personView.findViewById(R.id.tv_name);
            AlleTextView timeView = personView.findViewById(R.id.tv_time);

            nameView.setText(personItem.optString("name"));

            String time = personItem.optString("time");
            timeView.setText(time);
            if ("未讀".equals(time)) {
                timeView.setTextColor(android.graphics.Color.RED);
            } else {
                timeView.setTextColor(Color.parseColor("#666666"));
            }

            container.addView(personView);
        }
    }

    /**
     * case_no holds the record's basno, which bindWarningList set; the view argument is not used.
     */
    private void openDetail(JSONObject item, View view) {
        String caseNo = item.optString("case_no");
        Intent intent = new Intent(CSecurityMainActivity.this, CSecurityDetailActivity.class);
        intent.putExtra("case_no", caseNo);
        startActivity(intent);
    }

    /**
     * userUuid is the uuid of this teacher's careNotifyPeos entry; markWarningRead reloads the
     * list on success.
     */
    private void markAsRead(JSONObject item, View view) {
        markWarningRead(item.optString("userUuid"));
    }

    /**
     * notifyItemChanged rebinds only this row, so bindPersonnelToggle reads the flipped flag.
     * position is the one captured when the row was last bound.
     */
    private void toggleExpanded(JSONObject item, boolean isExpanded, int position, View view) {
        try {
            item.put("isExpanded", !isExpanded);
            warningAdapter.notifyItemChanged(position);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void closeScreen(View view) {
        finish();
    }

    /**
     * Turns each server record into the flat keys the binders read: case_no, school_name,
     * push_content, notify_time, push_time, read_time_value, is_read, id_text, conditions,
     * case_review_list, personnel_list and the current user's read fields. Each index adds one
     * item, even when a JSONException stops filling it partway.
     */
    private void bindWarningList(JSONArray results) {
        warningItems.clear();

        // A null or empty result still passes the cleared list to the adapter, so old rows
        // disappear and the no-data text shows.
        if (results == null || results.length() == 0) {
            noDataView.setVisibility(View.VISIBLE);
            warningAdapter.setData(warningItems);
            return;
        }

        noDataView.setVisibility(View.GONE);


        for (int i = 0; i < results.length(); i++) {
            JSONObject source = results.optJSONObject(i);
            JSONObject item = new JSONObject();
            try {
                String uuid = source.optString("uuid");
                String basno = source.optString("basno");

                item.put("case_no", basno);
                item.put("school_name", source.optString("schname"));
                item.put("push_content", source.optString("notifyContent"));
                item.put("notify_time", DateTools.formatDate(source.optString("notifyDate"), "yyyy/MM/dd HH:mm"));

                // pushDate может быть null или пустым
                String pushDateStr = source.optString("pushDate");
                // A missing key, an empty string and the "null" text of a JSON null are all
                // treated alike; in those cases push_time falls back to "無".
                if (pushDateStr != null && !pushDateStr.isEmpty() && !"null".equals(pushDateStr)) {
                    item.put("push_time", DateTools.formatDate(pushDateStr, "yyyy/MM/dd HH:mm"));
                } else {
                    item.put("push_time", "無");
                }

                // Обработка readDate: если пусто - "未讀", иначе форматированная дата
                String readDateStr = source.optString("readDate");
                if (readDateStr != null && !readDateStr.isEmpty() && !"null".equals(readDateStr)) {
                    item.put("read_time_value", DateTools.formatDate(readDateStr, "yyyy/MM/dd HH:mm"));
                } else {
                    item.put("read_time_value", "未讀");
                }
                // is_read is true exactly when read_time_value holds a formatted date, that is,
                // when readDate was present.
                item.put("is_read", "未讀".equals(item.optString("read_time_value")) != true);

                // Both branches store "conditions" under the same key but with different shapes:
                // name/desc for bindConditionLinks, and warnType/mlibname/slibname/freqStr for
                // bindWarningConditions. A missing or empty warnTypeList leaves the key absent,
                // which the binders treat as null.
                if (warningType == WarningType.schoolSecurity) {
                    item.put("id_text", String.format("事件編號 %s", basno));

                    JSONArray warnTypeList = source.optJSONArray("warnTypeList");
                    if (warnTypeList != null && warnTypeList.length() > 0) {
                        JSONArray conditions = new JSONArray();
                        for (int j = 0; j < warnTypeList.length(); j++) {
                            JSONObject warnTypeObj = warnTypeList.optJSONObject(j);
                            JSONObject conditionItem = new JSONObject();
                            conditionItem.put("name", warnTypeObj.optString("warnType"));
                            conditionItem.put("desc", warnTypeObj.optString("warnTypeStr"));
                            conditions.put(conditionItem);
                        }
                        item.put("conditions", conditions);
                    }
                } else {
                    item.put("id_text", "校安事件預警通知");

                    JSONArray warnTypeList = source.optJSONArray("warnTypeList");
                    if (warnTypeList != null && warnTypeList.length() > 0) {
                        JSONArray conditions = new JSONArray();
                        for (int j = 0; j < warnTypeList.length(); j++) {
                            JSONObject warnTypeObj = warnTypeList.optJSONObject(j);
                            JSONObject conditionItem = new JSONObject();
                            conditionItem.put("warnType", warnTypeObj.optString("warnType"));
                            conditionItem.put("mlibname", warnTypeObj.optString("mlibname"));
                            conditionItem.put("slibname", warnTypeObj.optString("slibname"));
                            conditionItem.put("freqStr", warnTypeObj.optString("freqStr"));
                            conditions.put(conditionItem);
                        }
                        item.put("conditions", conditions);
                    }

                    // Each custom2 entry supplies its basno as both the display name and the case
                    // number. An empty custom2 array gives an empty case_review_list, which
                    // renders as blank text.
                    JSONArray custom2 = source.optJSONArray("custom2");
                    if (custom2 != null) {
                        JSONArray caseReviewList = new JSONArray();
                        for (int j = 0; j < custom2.length(); j++) {
                            JSONObject custom2Item = custom2.optJSONObject(j);
                            JSONObject caseReviewItem = new JSONObject();
                            caseReviewItem.put("name", custom2Item.optString("basno"));
                            caseReviewItem.put("case_no", custom2Item.optString("basno"));
                            caseReviewList.put(caseReviewItem);
                        }
                        item.put("case_review_list", caseReviewList);
                    }
                }

                // userUuid и user_has_read текущего пользователя по teaId
                JSONArray careNotifyPeos = source.optJSONArray("careNotifyPeos");
                // careNotifyPeos is split here. The entry whose teaId matches the current teacher
                // supplies userUuid and this user's read state, and every other entry goes to
                // personnel_list. If several entries match, the last one wins. If none match, the
                // user keys stay absent and bindDetailSection treats user_has_read as false.
                JSONArray personnelList = new JSONArray();
                String currentTeaId = userSession.getTeacherId();
                if (careNotifyPeos != null) {
                    for (int j = 0; j < careNotifyPeos.length(); j++) {
                        JSONObject peo = careNotifyPeos.optJSONObject(j);
                        String teaId = peo.optString("teaId");

                        if (teaId != null && teaId.equals(currentTeaId)) {
                            item.put("userUuid", peo.optString("uuid"));
                            String userReadTime = peo.optString("readTime");
                            if (userReadTime != null && !userReadTime.isEmpty() && !"null".equals(userReadTime)) {
                                item.put("user_has_read", true);
                                item.put("user_read_time", DateTools.formatDate(userReadTime, "yyyy/MM/dd HH:mm"));
                            } else {
                                item.put("user_has_read", false);
                            }
                        } else {
                            // Заполнить personnel_list
                            JSONObject personnelItem = new JSONObject();
                            // name из teaname + position из posName
                            String teaname = peo.optString("teaname");
                            String posName = peo.optString("posName");
                            // Name rule: teaname T with posName P gives "T(P)"; T with no usable
                            // posName gives "T"; no usable teaname gives posName unchanged.
                            String fullName = teaname;
                            if (teaname != null && !teaname.isEmpty() && !"null".equals(teaname)) {
                                if (posName != null && !posName.isEmpty() && !"null".equals(posName)) {
                                    fullName += "(" + posName + ")";
                                }
                            } else {
                                fullName = posName; // если teaname нет, берем только posName
                            }
                            personnelItem.put("name", fullName);
                            // time from readTime or "未讀" if empty
                            String readTime = peo.optString("readTime");
                            // Unread people get the text "未讀", which bindPersonnel checks to
                            // colour the row red.
                            String readTimeStr = (readTime != null && !readTime.isEmpty() && !"null".equals(readTime)) ?
                                    DateTools.formatDate(readTime, "yyyy/MM/dd HH:mm") : "未讀";
                            personnelItem.put("time", readTimeStr);
                            personnelList.put(personnelItem);
                        }
                    }
                }
                item.put("personnel_list", personnelList);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            // Added after the try block, so a partly filled item still appears as a row.
            warningItems.add(item);
        }

        warningAdapter.setData(warningItems);
    }

    /**
     * Called by the adapter for each row; each binder sets the views it touches, so a recycled
     * holder is fully redrawn from the item's keys.
     */
    private void bindItem(ItemHolder holder, JSONObject item, int position) {
        bindHeader(holder, item);
        bindReadState(holder, item);
        bindDetailSection(holder, item);
        bindPersonnelToggle(holder, item, position);
    }

    /**
     * The left chevron finishes the activity. commitAllowingStateLoss lets the fragment commit run
     * even after state is saved, at the cost of possibly losing that change on restore.
     */
    private void setupNavigationBar() {
        navigationBar = NavigationBar.newInstance();

        ImageView leftIcon = NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, 0xFFFFFFFF, (view) -> closeScreen(view));

        navigationBar.setLeftView(leftIcon);
        navigationBar.setTitle(tabIndex == 0 ? "校安通知" : "預警通知");

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frame_navigation_bar, navigationBar);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Must run before loadEarlyWarnings so that bindWarningList always has an adapter to pass data
     * to; rows use item_c_security_main and are bound through bindItem.
     */
    private void setupRecyclerView() {
        warningAdapter = new RecyclerAdapter(
                this,
                R.layout.item_c_security_main,
                (holder, item, position) -> bindItem(holder, item, position));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(warningAdapter);
    }

    /**
     * Dismisses the shared progress dialog before showing the message; used by the error paths of
     * both requests.
     */
    private void showErrorDialog(String errorMessage) {
        progressDialog.dismiss();
        StyledDialogBuilder.with(this)
                .setTitle(getString(R.string.error))
                        .setMessageText(errorMessage)
                                .show();

    }

    /**
     * Shows the shared dialog before fetching. On success the dialog is dismissed and the whole
     * list is rebuilt from the returned array; on error it goes through showErrorDialog.
     */
    private void loadEarlyWarnings() {
        progressDialog.show();
        SelnoTorApi.fetchSelnoTor(new ApiRequest.ResultCallback() {
            @Override
            public void onSuccess(JSONArray resultValue, JSONObject extra) {
                AppLog.debug(tag, String.format("%s: extra = %s, results = %s", GET_EARLY_WARNING_CALL_NAME, extra, resultValue));
                progressDialog.dismiss();
                bindWarningList(resultValue);
            }

            @Override
            public void onError(String errorMessage) {
                AppLog.debug(tag, String.format("%s: result = %s", GET_EARLY_WARNING_CALL_NAME, errorMessage));
                showErrorDialog(errorMessage);
            }
        });
    }

    /**
     * On a "success" result the dialog is left open, because loadEarlyWarnings shows it again and
     * dismisses it on its own completion. The outcome is read from the "result" field of the first
     * array element, and any other value dismisses the dialog and shows a notice.
     */
    private void markWarningRead(String uuid) {
        progressDialog.show();
        SelnoTorApi.sendUuid(uuid , new ApiRequest.ResultCallback() {
            @Override
            public void onSuccess(JSONArray resultValue, JSONObject extra) {
                AppLog.debug(tag, String.format("%s: extra = %s, results = %s", READ_EARLY_WARNING_CALL_NAME, extra, resultValue));

                // Если успех, то обновить список.
                JSONObject resultItem = resultValue.optJSONObject(0);
                String result = resultItem.optString("result");
                if ("success".equals(result)) {
                    loadEarlyWarnings();
                } else {
                    progressDialog.dismiss();
                    StyledDialogBuilder.with(CSecurityMainActivity.this)
                            .setTitle(getString(R.string.notice))
                            .setMessageText("讀取失敗")
                            .show();
                }
            }

            @Override
            public void onError(String errorMessage) {
                AppLog.debug(tag, String.format("%s: result = %s", READ_EARLY_WARNING_CALL_NAME, errorMessage));
                showErrorDialog(errorMessage);
            }
        });
    }

    /**
     * noDataView starts hidden until bindWarningList decides whether the list is empty.
     */
    private void bindViews() {
        tabLayout = findViewById(R.id.layout_tab);
        recyclerView = findViewById(R.id.recyclerView);
        noDataView = findViewById(R.id.tv_no_data);
        noDataView.setVisibility(View.GONE);
    }

    /**
     *    initial view states for current screen
     */
    private void initialize() {
        // The session must be loaded before the first request, because bindWarningList compares
        // entries against getTeacherId. The dialog must exist before loadEarlyWarnings shows it.
        userSession = AccountManager.getInstance().getCurrentUser();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));

        // Order matters: views are looked up before setupRecyclerView uses recyclerView, and the
        // adapter exists before data arrives.
        bindViews();
        setupNavigationBar();
        setupRecyclerView();

        loadEarlyWarnings();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initialize, because bindViews looks up ids in it.
        setContentView(R.layout.activity_csecurity_main);
        initialize();
    }
}
