package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.core.AbsentActionListener;
import app.core.AbsentRefreshListener;
import app.core.ApiErrorListener;
import app.core.AppGlobals;
import app.core.AppLog;
import app.listener.ApiCallback;
import app.ui.ViewStyler;
import app.date.DateTools;
import base.BaseActivity;
import app.config.FeatureFlags;
import user.ClassInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;
import tw.com.gartavan.app.scss12.schapp.models.app_absent.APPAbsentClsDetailActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_absent.APPAbsentListActivity;
import tw.com.gartavan.app.scss12.schapp.models.morning_absent.MorningAbsentClassActivity;
import tw.com.gartavan.app.scss12.schapp.models.morning_absent.MorningAbsentSchoolActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class AbsentMainActivity extends BaseActivity implements ApiCallback, ApiErrorListener, AbsentActionListener, AbsentRefreshListener {
    /**
     * Set to "1" to show the leave-school swipe counts on the statistics card. Any other value
     * hides them.
     */
    String leaveMgt = "0";

    private ClassInfo classInfo;

    private boolean dataLoaded = false;
    private String sessionKey = DateTools.currentTimestamp(8);

    private ArrayList absenceList = new ArrayList();

    /**
     * This adapter binds three row types. Type 1 is the swipe-card statistics card, type 2 is the
     * roll-call header with an optional other-class button, and every other type is a lesson or
     * class roll-call card.
     */
    class AbsentAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;

        class RollCallItemHolder extends RecyclerView.ViewHolder {
            AlleTextView subRollCallTitleText;
            LinearLayout anotherClassRollCallBtn;

            RollCallItemHolder(View view) {
                super(view);
                subRollCallTitleText = view.findViewById(R.id.subRollCallTitleText);
                anotherClassRollCallBtn = view.findViewById(R.id.anotherClassRollCallBtn);
            }
        }


        /**
         * Holders are recycled between rows and branches. Each branch must set the visibility of
         * every shared view and rebind every listener, or a row keeps the state of the item it
         * showed before. The listeners capture this position's JSONObject.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            // The cast assumes every entry returned by getSelectedItems is a JSONObject at the
            // same index the view type was taken from.
            JSONObject object = (JSONObject) getSelectedItems(AbsentMainActivity.this).get(position);

            if (viewType == 1) {
                MorningItemHolder morningItemHolder = (MorningItemHolder) holder;

                try {

                    // The has() checks only guard against missing keys. getInt still throws on a
                    // non-numeric value. The catch then leaves the rest of this row unbound, with
                    // stale texts and no new click listeners.
                    int stdNum = object.has("std_num") ? object.getInt("std_num") : 0;
                    int rollCallRead = object.has("sign1_read") ? object.getInt("sign1_read") : 0;
                    int rollCallLate = object.has("sign1_late") ? object.getInt("sign1_late") : 0;
                    int rollCallNodata = object.has("sign1_nodata") ? object.getInt("sign1_nodata") : 0;
                    int rollCallLeave = object.has("sign1_leave") ? object.getInt("sign1_leave") : 0;
                    int rollCallForget = object.has("sign1_forget") ? object.getInt("sign1_forget") : 0;
                    int rollCallmissing = object.has("sign1_missing") ? object.getInt("sign1_missing") : 0;
                    String rollCallPercent = object.optString("punch_both_rate", "0.00");

                    morningItemHolder.absent_statstxt_reading.setText(String.format("到校刷卡%d人", rollCallRead));
                    morningItemHolder.absent_statstxt_nodata.setText(String.format("未刷卡%d人", rollCallNodata));
                    // The view named unreaded shows sign1_missing, and its click opens the
                    // "missing" filter. The nodata view shows sign1_nodata. The view names do not
                    // match the keys.
                    morningItemHolder.absent_statstxt_unreaded.setText(String.format("無資料%d人", rollCallmissing));

                    morningItemHolder.absent_statstxt_nabsent.setText(String.format("請假%d人", rollCallLeave));
                    morningItemHolder.absent_statstxt_late.setText(String.format("遲到%d人", rollCallLate));

                    morningItemHolder.absent_statstxt_forget.setText(String.format("已到校未刷%d人", rollCallForget));

                    // Only when leaveMgt is "1" does the second row of sign2 counts appear. optInt
                    // gives 0 for missing keys, so that row reads 0 rather than failing.
                    if (leaveMgt.equals("1")) {
                        morningItemHolder.reader_gril.setVisibility(View.VISIBLE);
                        int reader_num = object.optInt("sign2_read");
                        int nodata_num = object.optInt("sign2_nodata");

                        morningItemHolder.reader_txt.setText(String.format("離校刷卡%d人", reader_num));
                        morningItemHolder.nodata_txt.setText(String.format("未刷卡%d人", nodata_num));

                    } else {
                        morningItemHolder.reader_gril.setVisibility(View.GONE);
                    }

                    // The label is hidden first so a recycled row does not keep it when flag 6 is
                    // off.
                    morningItemHolder.micro_lable.setVisibility(View.GONE);
                    if (FeatureFlags.isEnabled(6)) {
                        morningItemHolder.micro_lable.setVisibility(View.VISIBLE);
                        // "%%" prints a literal percent sign. For example, "95.50" becomes "刷卡率
                        // 95.50 %". A missing rate shows "0.00".
                        morningItemHolder.micro_lable.setText(String.format("刷卡率 %s %%", rollCallPercent));
                    }

                    morningItemHolder.containerLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Role "4" or multi-select opens the list screen with stats_type "1".
                            // Every other role opens the class detail screen with no extras.
                            if (getRoleType(AbsentMainActivity.this).equals("4") || isMultiSelect(AbsentMainActivity.this)) {
                                Intent intent = new Intent(AbsentMainActivity.this, APPAbsentListActivity.class);
                                intent.putExtra("date", getRandomKey(AbsentMainActivity.this));
                                intent.putExtra("stats_type", "1");
                                intent.putExtra("fromAbsent", true);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(AbsentMainActivity.this, APPAbsentClsDetailActivity.class);
                                startActivity(intent);
                            }
                        }
                    });

                    morningItemHolder.absent_statstxt_unreaded.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            openStatsFilter(AbsentMainActivity.this, object, "missing");
                        }
                    });


                    morningItemHolder.absent_statstxt_forget.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            openStatsFilter(AbsentMainActivity.this, object, "forget");
                        }
                    });

                    morningItemHolder.absent_statstxt_nabsent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            openStatsFilter(AbsentMainActivity.this, object, "leave");
                        }
                    });

                    morningItemHolder.absent_statstxt_reading.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            openStatsFilter(AbsentMainActivity.this, object, "reader");
                        }
                    });

                    morningItemHolder.absent_statstxt_nodata.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            openStatsFilter(AbsentMainActivity.this, object, "nodata");
                        }
                    });

                    morningItemHolder.absent_statstxt_late.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            openStatsFilter(AbsentMainActivity.this, object, "late");
                        }
                    });

                    morningItemHolder.peekTitle1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            openStatsFilter(AbsentMainActivity.this, object, "all");
                        }
                    });


                    morningItemHolder.reader_txt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            openStatsFilter(AbsentMainActivity.this, object, "reader2");
                        }
                    });

                    morningItemHolder.nodata_txt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            openStatsFilter(AbsentMainActivity.this, object, "nodata2");
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else if (viewType == 2) {
                RollCallItemHolder rollCallItemHolder = (RollCallItemHolder) holder;

                // optBoolean gives false for a missing key, so both views stay gone unless the
                // item sets them.
                boolean isShowSubRollCallTitleText = object.optBoolean("isShowSubRollCallTitleText");
                boolean isShowAnotherClassRollCallBtn = object.optBoolean("isShowAnotherClassRollCallBtn");

                // This logs the whole item on every bind of this row type.
                AppLog.debug(getClassTag(AbsentMainActivity.this), "object = " + object);

                rollCallItemHolder.subRollCallTitleText.setVisibility(isShowSubRollCallTitleText ? View.VISIBLE : View.GONE);
                rollCallItemHolder.anotherClassRollCallBtn.setVisibility(isShowAnotherClassRollCallBtn ? View.VISIBLE : View.GONE);

                // The button style is reapplied on every bind, along with a new click listener.
                ViewStyler.with(AbsentMainActivity.this)
                        .colors("#007CA3", "#005C83")
                        .strokeWidth(2.0F)
                        .cornerRadii(2.0F, 2.0F, 4.0F, 4.0F)
                        .applyTo(rollCallItemHolder.anotherClassRollCallBtn);

                rollCallItemHolder.anotherClassRollCallBtn.setOnClickListener((view) -> {
                    onAnotherClassRollCallClick(view);
                });

            } else {
                LsnItemHolder lessonHolder = (LsnItemHolder) holder;
                // Defaults are reset for every lesson-type row because the holder may come from
                // another branch.
                lessonHolder.subLsnDate.setVisibility(View.GONE);
                lessonHolder.subLsnNoAbsentText.setVisibility(View.GONE);
                lessonHolder.itemView.findViewById(R.id.border).setVisibility(View.GONE);

                lessonHolder.acrRecordBtn.setVisibility(View.GONE);
                lessonHolder.acrEditBtn.setVisibility(View.GONE);
                AppLog.debug(getClassTag(AbsentMainActivity.this), "object = " + object);

                String title = object.optString("name");
                Integer absOrder = null;

                if (object.has("absorder")) {
                    absOrder = object.optInt("absorder");
                }

                boolean isDutyClassRollcall = object.optBoolean("isDutyClassRollcall", false);

                lessonHolder.subLsnTitle.setText(title);

                // Three conditions choose the school-wide card. The item has no "absorder", it is
                // not a duty-class roll call, and the user has role "4" or is in multi-select
                // mode. A row without "absorder" that fails the other two falls through to the
                // tutor-class branch below.
                if (absOrder == null
                        && (!isDutyClassRollcall)
                        && (getRoleType(AbsentMainActivity.this).equals("4") || isMultiSelect(AbsentMainActivity.this))) {
                    //全校某堂刷卡
                    lessonHolder.subLsnDate.setVisibility(View.VISIBLE);
                    lessonHolder.container.setBackgroundColor(Color.parseColor("#1188d9"));
                    lessonHolder.anotherLsnBtn.setVisibility(View.GONE);
                    lessonHolder.vcodeStabsentBtn.setVisibility(View.VISIBLE);
                    lessonHolder.subLsnEndDate.setVisibility(View.GONE);
                    lessonHolder.approval_filter.setVisibility(View.GONE);
                    lessonHolder.sub_vcode_lable.setVisibility(View.VISIBLE);
                    lessonHolder.sub_vcode_msg.setVisibility(View.VISIBLE);
                    lessonHolder.approval_card.setVisibility(View.INVISIBLE);
                    // 完成點名 尚未完成


                    int symptom = object.optInt("symptom");
                    int complete_roll_call = object.optInt("complete_roll_call");
                    int incomplete_roll_call = object.optInt("incomplete_roll_call");

                    lessonHolder.completeTxt.setText(String.format("完成點名 %d班", complete_roll_call));
                    lessonHolder.incompleteTxt.setText(String.format("尚未完成 %d班", incomplete_roll_call));

                    // When flag 3 is enabled, the deadline text is blanked. Otherwise it reads
                    // "請於<end time>前完成點名", using getRollcallEndTime.
                    if (FeatureFlags.isEnabled(3)){
                        lessonHolder.subLsnDate.setText("");

                    }else{
                        lessonHolder.subLsnDate.setText(String.format("請於%s前完成點名",
                                DateTools.formatTime(getRollcallEndTime(AbsentMainActivity.this))));
                    }
                    lessonHolder.containerLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Every launch from this adapter first stores the clicked item in
                            // AppGlobals, replacing whatever row was stored before.
                            AppGlobals.getInstance().setUserInfo(object);

                            Intent intent = new Intent(AbsentMainActivity.this, MorningAbsentSchoolActivity.class);
                            intent.putExtra("rollcall_type", "1");
                            intent.putExtra("date", getRandomKey(AbsentMainActivity.this));
                            intent.putExtra("fromAbsent", true);
                            // Every screen opened from this adapter uses request code 11022, so a
                            // result cannot be told apart by its code.
                            AbsentMainActivity.this.startActivityForResult(intent, 11022);
                        }
                    });

                } else if (absOrder == null) {

                    lessonHolder.container.setBackgroundColor(Color.parseColor("#1188d9"));

                    lessonHolder.anotherLsnBtn.setVisibility(View.GONE);
                    lessonHolder.vcodeStabsentBtn.setVisibility(View.INVISIBLE);
                    lessonHolder.subLsnEndDate.setVisibility(View.VISIBLE);
                    lessonHolder.approval_filter.setVisibility(View.GONE);
                    lessonHolder.sub_vcode_lable.setVisibility(View.VISIBLE);
                    lessonHolder.sub_vcode_msg.setVisibility(View.GONE);
                    lessonHolder.approval_card.setVisibility(View.VISIBLE);


                    ((RelativeLayout.LayoutParams)lessonHolder.subLsnDate.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT,lessonHolder.subLsnDate.getId());

                    lessonHolder.itemView.findViewById(R.id.border).setVisibility(View.VISIBLE);

                    JSONObject rollcallObj;

                    // Without "tutor_set_nabsdate", an empty object is used. Then "ldatetime"
                    // reads as "" and the row shows the not-yet-done state.
                    if (object.has("tutor_set_nabsdate")) {
                        rollcallObj = object.optJSONObject("tutor_set_nabsdate");
                    } else {
                        rollcallObj = new JSONObject();
                    }

                    String end_time = rollcallObj.optString("ldatetime");

                    lessonHolder.subLsnNoAbsentText.setVisibility(View.INVISIBLE);

                    // is_span shows the expanded look: a grey card, an up chevron, and the nested
                    // list of "tutor_lsnadms". Otherwise the card is collapsed with a down
                    // chevron.
                    boolean is_span = object.optBoolean("is_span");
                    boolean isclass = object.optBoolean("isclass");

                    if (is_span) {
                        lessonHolder.approval_card.setCardBackgroundColor(Color.parseColor("#b1b1b1"));
                        lessonHolder.recordTitle.setText("班級點名紀錄");
                        lessonHolder.handclick.setImageResource(R.drawable.icon_chevron_up);
                        lessonHolder.approval_filter.setVisibility(View.VISIBLE);

                        JSONArray pute_summoned = object.optJSONArray("tutor_lsnadms");
                        // If "tutor_lsnadms" is missing, no new adapter is set on the nested list.
                        if (pute_summoned != null) {
                            lessonHolder.approval_filter_adapter = new AbsentLessonAdapter(AbsentMainActivity.this, pute_summoned,isclass);
                            lessonHolder.approval_filter.setAdapter(lessonHolder.approval_filter_adapter);
                        }
                    } else {
                        lessonHolder.approval_filter.setVisibility(View.GONE);
                        lessonHolder.approval_card.setCardBackgroundColor(Color.parseColor("#38b7c7"));
                        lessonHolder.recordTitle.setText("班級點名紀錄");
                        lessonHolder.handclick.setImageResource(R.drawable.icon_chevron_down);
                    }

                    lessonHolder.isPassMsg.setVisibility(View.GONE);
                    // An empty ldatetime means no roll call is recorded. The start text shows
                    // instead of the finished line.
                    if (end_time.equals("")) {
                        lessonHolder.subLsnNoAbsentTxt.setVisibility(View.VISIBLE);
                        lessonHolder.subLsnFinishLayout.setVisibility(View.GONE);
                    } else {
                        lessonHolder.subLsnNoAbsentTxt.setVisibility(View.GONE);
                        lessonHolder.subLsnFinishLayout.setVisibility(View.VISIBLE);
                        // This produces "<teaname> <formatted time>完成點名". The time is formatted
                        // from ldatetime with style "6".
                        String d = String.format("%s %s完成點名", rollcallObj.optString("teaname"), DateTools.formatDateTime(end_time, false, "6"));
                        lessonHolder.subLsnFinishTxt.setText(d);
                    }

                    // rollcallObj is assigned in two branches, so it is not effectively final. The
                    // anonymous listener needs this final copy.
                    JSONObject finalRollcallObj = rollcallObj;
                    lessonHolder.subLsnNoAbsentTxt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            try {
                                // This overwrites "name" in the list item itself. A later rebind
                                // of this row shows "班級點名" as its title.
                                object.put("name", "班級點名");
                                // getBoolean throws if "isclass" is missing or not a boolean. The
                                // catch only prints it, and the screen still opens. A false value
                                // shows the non-class-day dialog and stops.
                                if (!object.getBoolean("isclass")) {

                                    new AlertDialog.Builder(AbsentMainActivity.this)
                                            .setCancelable(false)
                                            .setTitle("提示")
                                            .setMessage(
                                                    DateTools.formatDate(getRandomKey(AbsentMainActivity.this), "YYY-MM-dd(E)") + "非上課日"
                                            )
                                            .setPositiveButton(R.string.confirm, null)
                                            .show();

                                    return;
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            AppGlobals.getInstance().setUserInfo(object);

                            Intent intent = new Intent(AbsentMainActivity.this, MorningAbsentClassActivity.class);
                            intent.putExtra("nowDate", getRandomKey(AbsentMainActivity.this));
                            intent.putExtra("classid", object.optString("tutor_class"));
                            intent.putExtra("auth", getRoleType(AbsentMainActivity.this));
                            // Multi-select overrides the role and always sends auth "4".
                            if (isMultiSelect(AbsentMainActivity.this)) {
                                intent.putExtra("auth", "4");
                            }
                            intent.putExtra("rollcall_type", "1");

                            // The sync extras are added only when sync_time is non-blank.
                            // Otherwise the intent has neither key.
                            if (!StringUtil.isBlank(finalRollcallObj.optString("sync_time"))){
                                intent.putExtra("sync_time", finalRollcallObj.optString("sync_time"));
                                intent.putExtra("sync_status", finalRollcallObj.optString("sync_status"));
                            }

                            AppLog.debug(logTag, "我是 MorningAbsentClassActivity(1)");
                            AppLog.debug(logTag, "object = " + object.toString());

                            startActivityForResult(intent, 11022);
                        }
                    });

                    // Tapping anywhere on the row runs the start text's click handler, so it goes
                    // through the same class-day check and opens the same screen. performClick
                    // calls the listener even when that text is invisible or gone, so the row
                    // stays tappable after the roll call is done.
                    lessonHolder.containerLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            lessonHolder.subLsnNoAbsentTxt.performClick();
                        }
                    });

                } else if ("nablsn_stat".equals(object.optString("itemtype"))) {
                    lessonHolder.subLsnDate.setVisibility(View.VISIBLE);
                    lessonHolder.container.setBackgroundColor(Color.parseColor("#38b7c7"));
                    lessonHolder.anotherLsnBtn.setVisibility(View.GONE);
                    lessonHolder.vcodeStabsentBtn.setVisibility(View.VISIBLE);
                    lessonHolder.subLsnEndDate.setVisibility(View.GONE);
                    lessonHolder.approval_filter.setVisibility(View.GONE);
                    lessonHolder.sub_vcode_lable.setVisibility(View.VISIBLE);
                    lessonHolder.sub_vcode_msg.setVisibility(View.VISIBLE);
                    lessonHolder.approval_card.setVisibility(View.INVISIBLE);

                    int complete_roll_call = object.optInt("complete_roll_call");
                    int incomplete_roll_call = object.optInt("incomplete_roll_call");
                    String stime = object.optString("stime");
                    String etime = object.optString("etime");
                    String timeRange = String.format("%s-%s", DateTools.formatTime(stime), DateTools.formatTime(etime));

                    lessonHolder.completeTxt.setText(String.format("完成點名 %d班", complete_roll_call));
                    lessonHolder.incompleteTxt.setText(String.format("尚未完成 %d班", incomplete_roll_call));
                    lessonHolder.subLsnDate.setText(timeRange);

                    // absOrder is reassigned above, so the listener captures this effectively
                    // final copy.
                    Integer finalAbsOrder = absOrder;
                    lessonHolder.containerLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            AppGlobals.getInstance().setUserInfo(object);

                            Intent intent = new Intent(AbsentMainActivity.this, MorningAbsentSchoolActivity.class);
                            intent.putExtra("rollcall_type", "2");
                            intent.putExtra("date", getRandomKey(AbsentMainActivity.this));
                            intent.putExtra("absorder", finalAbsOrder);
                            intent.putExtra("fromAbsent", true);
                            AbsentMainActivity.this.startActivityForResult(intent, 11022);
                        }
                    });

                } else {
                    // This is a single lesson row for one class: the lesson name, class name, and
                    // room name, with the assigned teacher.
                    String lessonName = object.optString("lesson_name");
                    String stime = object.optString("stime");
                    String etime = object.optString("etime");
                    String timeRange = String.format("%s-%s", DateTools.formatTime(stime), DateTools.formatTime(etime));

                    String teacherName = object.optString("teaname_org");
                    // optString gives "" for a missing key, so an empty original teacher falls
                    // back to "teaname_new".
                    if (teacherName == null || teacherName.isEmpty()) {
                        teacherName = object.optString("teaname_new");
                    }

                    JSONObject rollcallObj;

                    if (object.has("set_nabsdate")) {
                        rollcallObj = object.optJSONObject("set_nabsdate");
                    } else {
                        rollcallObj = new JSONObject();
                    }

                    String end_time = rollcallObj.optString("ldatetime");
                    String lcnameOrg = object.optString("lcname_org");
                    // The same fallback applies to the room name: "lcname_new" is used when
                    // "lcname_org" is empty.
                    String lcname = lcnameOrg == null || lcnameOrg.isEmpty() ? object.optString("lcname_new") : lcnameOrg;
                    String lessonTitle = String.format("%s %s %s", lessonName, object.optString("classname_new"), lcname);
                    // The absent count starts from "nabsdate_cdla". When acr_sign_status is "0",
                    // "acrr.c" replaces it if present.
                    int absentCount = object.optInt("nabsdate_cdla");
                    String acrSignStatus = object.optString("acr_sign_status");
                    String acrPassTime = object.optString("acr_pass_time");

                    lessonHolder.container.setBackgroundColor(Color.parseColor("#38b7c7"));
                    lessonHolder.sub_vcode_msg.setVisibility(View.GONE);
                    lessonHolder.anotherLsnBtn.setVisibility(View.VISIBLE);
                    lessonHolder.vcodeStabsentBtn.setVisibility(View.INVISIBLE);
                    lessonHolder.subLsnEndDate.setVisibility(View.VISIBLE);
                    lessonHolder.approval_filter.setVisibility(View.GONE);
                    lessonHolder.sub_vcode_lable.setVisibility(View.VISIBLE);
                    lessonHolder.approval_card.setVisibility(View.INVISIBLE);

                    lessonHolder.subLsnTitle.setText(lessonTitle);
                    lessonHolder.subLsnTeacher.setText(teacherName);
                    lessonHolder.subLsnTime.setText(timeRange);
                    // The time range is set but kept hidden on these rows.
                    lessonHolder.subLsnTime.setVisibility(View.GONE);
                    lessonHolder.subLsnFinishLayout.setVisibility(View.GONE);
                    lessonHolder.isPassMsg.setVisibility(View.VISIBLE);

                    // acr_sign_status: "0" finished by a student, "1" passed by a teacher
                    if (acrSignStatus.equals("0")) {
                        lessonHolder.subLsnNoAbsentTxt.setVisibility(View.INVISIBLE);
                        String msg = String.format("(%s %s完成點名)", object.optString("acr_stdname"),
                                DateTools.formatDateTime(object.optString("acr_rollcall_time"), false, "6"));
                        lessonHolder.acrRecordBtn.setVisibility(View.VISIBLE);
                        lessonHolder.acrEditBtn.setVisibility(View.VISIBLE);
                        lessonHolder.isPassMsg.setText(msg);
                        lessonHolder.isPassMsg.setTextColor(Color.parseColor("#315a7e"));
                        JSONObject acrr = object.optJSONObject("acrr");
                        if (acrr != null && acrr.has("c")) {
                            absentCount = acrr.optInt("c");
                        }
                    } else if (acrSignStatus.equals("1")) {
                        lessonHolder.subLsnNoAbsentTxt.setVisibility(View.INVISIBLE);
                        lessonHolder.acrEditBtn.setVisibility(View.VISIBLE);
                        String msg = String.format("(%s %s完成點名)", object.optString("acr_pass_teaname"),
                                DateTools.formatDateTime(acrPassTime, false, "6"));
                        lessonHolder.isPassMsg.setText(msg);
                        lessonHolder.isPassMsg.setTextColor(Color.parseColor("#315a7e"));
                    } else if (end_time.equals("")) {
                        lessonHolder.subLsnNoAbsentTxt.setVisibility(View.VISIBLE);
                        lessonHolder.isPassMsg.setText("尚未完成點名");
                        lessonHolder.isPassMsg.setTextColor(Color.parseColor("#cecece"));
                    } else {
                        lessonHolder.subLsnNoAbsentTxt.setVisibility(View.INVISIBLE);
                        String msg = String.format("(%s %s完成點名)", rollcallObj.optString("teaname"),
                                DateTools.formatDateTime(end_time, false, "6"));
                        lessonHolder.isPassMsg.setText(msg);
                        lessonHolder.isPassMsg.setTextColor(Color.parseColor("#315a7e"));
                    }

                    // A positive count shows "曠課 N人" in red. With no acr status, the summary is
                    // hidden even when ldatetime is set. With status "0" or "1" and zero absences,
                    // it shows "<std_num>人全到". For example, std_num 30 gives "30人全到".
                    if (absentCount > 0) {
                        String msg = String.format("曠課 %d人", absentCount);
                        lessonHolder.subLsnNoAbsentText.setText(msg);
                        lessonHolder.subLsnNoAbsentText.setVisibility(View.VISIBLE);
                        lessonHolder.subLsnNoAbsentText.setTextColor(Color.parseColor("#ff4141"));
                    } else if (!acrSignStatus.equals("1") && !acrSignStatus.equals("0")) {
                        lessonHolder.subLsnNoAbsentText.setVisibility(View.INVISIBLE);
                    } else {
                        String msg = String.format("%d人全到", object.optInt("std_num"));
                        lessonHolder.subLsnNoAbsentText.setText(msg);
                        lessonHolder.subLsnNoAbsentText.setVisibility(View.VISIBLE);
                        lessonHolder.subLsnNoAbsentText.setTextColor(Color.parseColor("#498e24"));
                    }

                    // This is a final copy of rollcallObj so the anonymous listeners below can
                    // capture it.
                    JSONObject finalRollcallObj = rollcallObj;
                    lessonHolder.subLsnNoAbsentTxt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            try {
                                // This writes the lesson name into the shared item's "name" before
                                // it is stored globally. The title of this branch is built from
                                // other keys, so the row text is unaffected.
                                object.put("name", object.optString("lesson_name"));
                                // A false "isclass" stops with the non-class-day dialog. If the
                                // key is missing, getBoolean throws, the catch prints it, and the
                                // launch still goes ahead.
                                if (!object.getBoolean("isclass")) {

                                    new AlertDialog.Builder(AbsentMainActivity.this)
                                            .setCancelable(false)
                                            .setTitle("提示")
                                            .setMessage(
                                                    DateTools.formatDate(getRandomKey(AbsentMainActivity.this), "YYY-MM-dd(E)") + "非上課日"
                                            )
                                            .setPositiveButton(R.string.confirm, null)
                                            .show();

                                    return;
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            AppGlobals.getInstance().setUserInfo(object);
                            // "lesson" must hold a decimal integer. Integer.parseInt throws on a
                            // missing or non-numeric value, and nothing here catches it.
                            int lesson = Integer.parseInt(object.optString("lesson"));

                            Intent intent = new Intent(AbsentMainActivity.this, MorningAbsentClassActivity.class);
                            intent.putExtra("nowDate", getRandomKey(AbsentMainActivity.this));
                            intent.putExtra("classid", object.optString("clsno"));
                            intent.putExtra("auth", getRoleType(AbsentMainActivity.this));
                            if (isMultiSelect(AbsentMainActivity.this)) {
                                intent.putExtra("auth", "4");
                            }
                            intent.putExtra("rollcall_type", "2");

                            if (!StringUtil.isBlank(finalRollcallObj.optString("sync_time"))){
                                intent.putExtra("sync_time", finalRollcallObj.optString("sync_time"));
                                intent.putExtra("sync_status", finalRollcallObj.optString("sync_status"));
                            }

                            // The lesson order sent here comes from "lesson", not from "absorder".
                            intent.putExtra("absorder", lesson);
                            AppLog.debug(logTag, "我是 MorningAbsentClassActivity(2)");

                            startActivityForResult(intent, 11022);
                        }
                    });

                    // The whole row runs the start text's click handler, including the class-day
                    // check. performClick calls the listener even when that text is invisible, so
                    // a finished lesson can still be opened from the row.
                    lessonHolder.containerLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            lessonHolder.subLsnNoAbsentTxt.performClick();
                        }
                    });

                    // The listener is set on every lesson row, but the button is visible only when
                    // acr_sign_status is "0".
                    lessonHolder.acrRecordBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            AbsentMainActivity.this.openRollCallRecord(object);
                        }
                    });

                    // This follows the same path as the start text, plus isedit true, so the class
                    // screen opens in edit mode.
                    lessonHolder.acrEditBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            try {
                                object.put("name", object.optString("lesson_name"));
                                if (!object.getBoolean("isclass")) {

                                    new AlertDialog.Builder(AbsentMainActivity.this)
                                            .setCancelable(false)
                                            .setTitle("提示")
                                            .setMessage(
                                                    DateTools.formatDate(getRandomKey(AbsentMainActivity.this), "YYY-MM-dd(E)") + "非上課日"
                                            )
                                            .setPositiveButton(R.string.confirm, null)
                                            .show();

                                    return;
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            AppGlobals.getInstance().setUserInfo(object);
                            // As above, "lesson" must parse as an int, or the click throws before
                            // the screen opens.
                            int lesson = Integer.parseInt(object.optString("lesson"));

                            Intent intent = new Intent(AbsentMainActivity.this, MorningAbsentClassActivity.class);
                            intent.putExtra("nowDate", getRandomKey(AbsentMainActivity.this));
                            intent.putExtra("classid", object.optString("clsno"));
                            intent.putExtra("auth", getRoleType(AbsentMainActivity.this));
                            if (isMultiSelect(AbsentMainActivity.this)) {
                                intent.putExtra("auth", "4");
                            }
                            intent.putExtra("isedit", true);
                            intent.putExtra("rollcall_type", "2");

                            if (!StringUtil.isBlank(finalRollcallObj.optString("sync_time"))){
                                intent.putExtra("sync_time", finalRollcallObj.optString("sync_time"));
                                intent.putExtra("sync_status", finalRollcallObj.optString("sync_status"));
                            }

                            intent.putExtra("absorder", lesson);
                            AppLog.debug(logTag, "我是 MorningAbsentClassActivity(3)");

                            startActivityForResult(intent, 11022);
                        }
                    });
                }


            }
        }
    }
}
