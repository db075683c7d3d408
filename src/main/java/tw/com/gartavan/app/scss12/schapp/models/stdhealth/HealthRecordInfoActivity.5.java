package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiRequest3;
import base.BaseActivity;
import api.client.ApiRequest;
import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.SemesterStore;
import app.date.DateTools;
import app.health.HealthUtil;
import app.listener.ApiCallback;
import user.SemesterTerm;
import user.StudentInfo;
import user.UserInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class HealthRecordInfoActivity extends BaseActivity implements ApiCallback {

    private UserInfo account;
    private AppGlobals loader;
    private ProgressDialog progressDialog;
    private ScrollView scrollView;
    /**
     * Simple class name used as the log tag: everything after the last dot of the full name, e.g.
     * "a.b.HealthRecordInfoActivity" becomes "HealthRecordInfoActivity".
     */
    private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private String pupilId;

    private StudentInfo healthDataHelper;
    private String logTag;
    private String scrollTarget;

    private JSONArray recordArray;
    private final List cardViews = new ArrayList<>();

    private AlleTextView chestTitleText;
    private AlleTextView headTitleText;
    private AlleTextView eyeTitleText;
    private AlleTextView earTitleText;
    private AlleTextView bellyTitleText;
    private AlleTextView bloodTitle;
    private AlleTextView labTitleText;

    private AlleTextView birthdayText;
    private AlleTextView genderText;
    private AlleTextView heightText;
    private AlleTextView hearingText;
    private AlleTextView chestStatusText;
    private AlleTextView noteText;

    private LinearLayout doctorLayout;
    private LinearLayout nurseLayout;
    private LinearLayout classLayout;

    private LinearLayout labDetailLayout;
    private LinearLayout layoutSwim;
    private LinearLayout mouthRow;
    private JSONArray records;
    private JSONArray growthList = new JSONArray();

    /** pickup 通知橫幅：家長帳號每次回到頁面時以 getAppList 查詢，有資料才顯示，否則隱藏。 */
    private void setupPickupBanner() {
        LinearLayout banner = findViewById(R.id.pickup_banner_layout);
        AlleTextView bannerText = findViewById(R.id.pickup_banner_text);
        // The banner is only for parent accounts ("par") with a known pupil id. Every other case
        // hides it, including when the layout has no banner view.
        if (banner == null || pupilId == null || pupilId.isEmpty() || account == null || !"par".equals(account.getRole())) {
            if (banner != null) banner.setVisibility(View.GONE);
            return;
        }
        if (!HealthUtil.isSpecialAccount(this)) { banner.setVisibility(View.GONE); return; }
        try {
            JSONObject param = new JSONObject();
            param.put("method", "getAppList");
            param.put("schyears", account.getSchoolYears());
            param.put("sem", account.getSemester());
            param.put("pid", pupilId);
            try {
                // A failed semester lookup is swallowed, so the request still goes out, just
                // without sdate and edate.
                SemesterTerm semester = SemesterStore.getInstance(this).findByYearAndTerm(account.getSchoolYears(), account.getSemester());
                if (semester != null) {
                    // The query window runs from 30 days before the semester start to 30 days
                    // after its end.
                    param.put("sdate", DateTools.addDays(semester.getStartDate(), -30));
                    String edate = DateTools.addDays(semester.getEndDate(), 30);
                    String today = DateTools.currentTimestamp(8);
                    // This is a string comparison, so it only orders dates correctly if both
                    // values share the same fixed-width format. It keeps edate from falling before
                    // today.
                    if (edate.compareTo(today) < 0) edate = today;
                    param.put("edate", edate);
                }
            } catch (Exception ignored) {}
            param.put("noti_readtime", "1");
            new ApiRequest(loader.getTargetUrlBase(), "web-stdhealth/service/oauth_data/health_acc/select")
                    .setParams(param).setAccessToken(loader.getPushToken())
                    .executeAll("POST", new ApiRequest.ResultCallback() {
                @Override public void onSuccess(JSONArray result, JSONObject extra) {
                    // The banner stays visible only when findPendingPickup returns an entry; a
                    // null result hides it.
                    JSONObject pickup = findPendingPickupOf(HealthRecordInfoActivity.this, result);
                    if (pickup == null) { banner.setVisibility(View.GONE); return; }
                    addItemView(HealthRecordInfoActivity.this, pickup, banner, bannerText);
                }
                // A failed request hides the banner instead of leaving stale content from an
                // earlier resume.
                @Override public void onError(String message) {
                    AppLog.warn(getClassName(HealthRecordInfoActivity.this), "pickup getAppList fail = " + message);
                    banner.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
            AppLog.error(className, "setupPickupBanner error", e);
            banner.setVisibility(View.GONE);
        }
    }

    /**
     * These package-level static accessors let code in this package read or set private state by
     * passing in the activity.
     */
    static LinearLayout getMouthRow(HealthRecordInfoActivity activity) {
        return activity.mouthRow;
    }

    private void showAlertDialog(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    static LinearLayout getSwimLayout(HealthRecordInfoActivity activity) {
        return activity.layoutSwim;
    }

    /**
     * This sends a "read" update for one entry. A failed put is only logged, so the request may go
     * out with fewer fields. The reply comes back through onSuccess2 or onFailure under the action
     * "update_health_acc".
     */
    private void sendHealthUpdate(int headerId, String category) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("method", "read");
            jsonObject.put("id", headerId);
            jsonObject.put("idno", account.getIdNo());
            jsonObject.put("type", category);
            jsonObject.put("name", account.getName());
            jsonObject.put("_posname", account.getPosName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppLog.debug(className, "data = " + jsonObject);

        new ApiRequest3(this)
                .send("update_health_acc", loader.getTargetUrlBase(), "web-stdhealth/service/oauth_data/health_acc/update", jsonObject, loader.getPushToken());
    }

    static LinearLayout getNurseLayout(HealthRecordInfoActivity activity) {
        return activity.nurseLayout;
    }

    static LinearLayout getClassLayout(HealthRecordInfoActivity activity) {
        return activity.classLayout;
    }

    static JSONArray getGrowthList(HealthRecordInfoActivity activity) {
        return activity.growthList;
    }

    static String getScrollTarget(HealthRecordInfoActivity activity) {
        return activity.scrollTarget;
    }

    static ScrollView getScrollView(HealthRecordInfoActivity activity) {
        return activity.scrollView;
    }

    static StudentInfo getHealthDataHelper(HealthRecordInfoActivity activity) {
        return activity.healthDataHelper;
    }

    static JSONArray getRecordArray(HealthRecordInfoActivity activity) {
        return activity.recordArray;
    }

    static List getCardViews(HealthRecordInfoActivity activity) {
        return activity.cardViews;
    }

    static AlleTextView getBellyTitleText(HealthRecordInfoActivity activity) {
        return activity.bellyTitleText;
    }

    static AlleTextView getBloodTitle(HealthRecordInfoActivity activity) {
        return activity.bloodTitle;
    }

    static AlleTextView getChestTitleText(HealthRecordInfoActivity activity) {
        return activity.chestTitleText;
    }

    static AlleTextView getEarTitleText(HealthRecordInfoActivity activity) {
        return activity.earTitleText;
    }

    static AlleTextView getEyeTitleText(HealthRecordInfoActivity activity) {
        return activity.eyeTitleText;
    }

    static AlleTextView getHeadTitleText(HealthRecordInfoActivity activity) {
        return activity.headTitleText;
    }

    static AlleTextView getLabTitleText(HealthRecordInfoActivity activity) {
        return activity.labTitleText;
    }

    static AlleTextView getBirthdayText(HealthRecordInfoActivity activity) {
        return activity.birthdayText;
    }

    static AlleTextView getHeightText(HealthRecordInfoActivity activity) {
        return activity.heightText;
    }

    static AlleTextView getGenderText(HealthRecordInfoActivity activity) {
        return activity.genderText;
    }

    static AlleTextView getHearingText(HealthRecordInfoActivity activity) {
        return activity.hearingText;
    }

    static String getLogTag(HealthRecordInfoActivity activity) {
        return activity.logTag;
    }

    static void setRecords(HealthRecordInfoActivity activity, JSONArray array) {
        activity.records = array;
    }

    static void setScrollTarget(HealthRecordInfoActivity activity, String target) {
        activity.scrollTarget = target;
    }

    static JSONObject findPendingPickupOf(HealthRecordInfoActivity activity, JSONArray result) {
        return activity.findPendingPickup(result);
    }

    static void loadRecordItemsOf(HealthRecordInfoActivity activity, String s) {
        activity.loadRecordItems(s);
    }

    static void showMessageDialogOf(HealthRecordInfoActivity activity, String s, String q) {
        activity.showMessageDialog(s, q);
    }

    static String getClassName(HealthRecordInfoActivity activity) {
        return activity.className;
    }

    static void showHealthRemindDialogOf(HealthRecordInfoActivity activity, String notice, boolean z, boolean z2) {
        activity.showHealthRemindDialog(notice, z, z2);
    }

    public void closePage() {
        finish();
    }

    @Override
    public void onSuccess2(String action, String api, JSONObject jsonObject, JSONArray jsonArray) {
        AppLog.debug(className, "ApiName = " + action + " returnCode = " + api + " para = " + jsonArray + " extra = " + jsonObject);
        // Every successful reply dismisses the progress dialog before the switch.
        // "update_health_acc" needs nothing further.
        progressDialog.dismiss();

        switch (action) {
            case "update_health_acc":
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_health_record_info);
        AppGlobals.getInstance().pushActivity(this);

        loadHealthRecord();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The banner is re-queried on every resume, not only in onCreate, so it reflects the
        // current server state.
        setupPickupBanner();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }


    @Override
    public void onFailure(String action, String err, JSONObject jsonObject) {
        AppLog.debug(className, "ApiName = " + action + " returnCode = " + err + " para = " + jsonObject);
        try {
            progressDialog.dismiss();
            String message = jsonObject.has("message") ? jsonObject.getString("message") : getString(R.string.unkoown_error);
            // This keeps the text after the first colon: "E01: bad id" becomes " bad id", leading
            // space included. With no colon, indexOf gives -1 and the whole message is kept.
            message = message.substring(message.indexOf(":") + 1);
            showAlertDialog(String.valueOf(getString(R.string.error)), message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The adapter flattens grouped records into rows: each header record, followed by its detail
     * rows while that group is expanded.
     */
    public class HealthRecordAdapter extends RecyclerView.Adapter {

        private final LayoutInflater inflater;
        private List items;

        private Boolean[] expanded;
        private String showType;
        private List records;

        /**
         * These are the view type ids. SIGHT also covers header rows and unknown tags.
         */
        private final int SIGHT = 0;
        private final int WH = 1;
        private final int BODYTEST = 2;
        private final int STDHEALTH = 3;

        private final String[] chineseNumbers = new String[]{"\u96f6", "\u4e00", "\u4e8c", "\u4e09", "\u56db", "\u4e94",
                "\u516d", "\u4e03", "\u516b", "\u4e5d", "\u5341", "\u5341\u4e00", "\u5341\u4e8c"};
        private final String[] semesterNames = new String[]{"", "\u4e0a", "\u4e0b"};
        /**
         * There are five icons and five names, paired by index.
         */
        private final int[] swimRankIcons = new int[]{R.drawable.icon_swim_rank1, R.drawable.icon_swim_rank2,
                R.drawable.icon_swim_rank3, R.drawable.icon_swim_rank4, R.drawable.icon_swim_rank5};
        private final String[] swimRankNames = new String[]{"\u6d77\u99ac", "\u6c34\u737a", "\u6d77\u9f9c",
                "\u6d77\u8c5a", "\u65d7\u9b5a"};

        public HealthRecordAdapter(Context context, List items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        static Boolean[] getExpanded(HealthRecordAdapter adapter) {
            return adapter.expanded;
        }

        @Override
        public int getItemViewType(int i) {
            // A null row is treated as an empty object and so falls through to the logTag-based
            // type.
            JSONObject item = null;
            if (items.get(i) == null) {
                item = new JSONObject();
            } else {
                item = (JSONObject) items.get(i);
            }
            // Rows carrying "header" are group headers. Detail rows are typed by logTag, which
            // must be non-null. An unrecognised tag falls back to SIGHT.
            if (item.has("header")) {
                return SIGHT;
            } else {
                if (logTag.equals("stdhealth")) {
                    return STDHEALTH;
                } else if (logTag.equals("wh")) {
                    return WH;
                } else if (logTag.equals("bodytest")) {
                    return BODYTEST;
                }
            }
            return SIGHT;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public void refresh() {
            buildItems();
            notifyDataSetChanged();
        }

        public void setData(List list, String type) {
            this.records = list;
            this.showType = type;
            // This holds one expanded flag per record, all collapsed at first. For wh and bodytest
            // the first group starts open, so the list must be non-empty for those types.
            this.expanded = new Boolean[list.size()];
            Arrays.fill(this.expanded, Boolean.FALSE);
            if (type.equals("wh") || type.equals("bodytest")) {
                this.expanded[0] = Boolean.TRUE;
            }
            buildItems();
            notifyDataSetChanged();
        }

        private void buildItems() {
            this.items = new ArrayList<>();
            JSONObject item;
            switch (this.showType) {
                case "wh":
                    for (int i = 0; i < this.records.size(); i++) {
                        JSONObject record = (JSONObject) this.records.get(i);
                        // These lines write back the normalised values: a missing or non-numeric
                        // gradeid becomes 0, and sem is stored as a string.
                        int gradeId = record.optInt("gradeid");
                        String sem = record.optString("sem");
                        try {
                            record.put("gradeid", gradeId);
                            record.put("sem", sem);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The record after this one supplies last_height and last_weight, so the
                        // list is expected to run from newer to older. The final record has no
                        // successor and gets neither. A successor without "wh" gives empty values.
                        if (i != this.records.size() - 1) {
                            try {
                                item = (JSONObject) this.records.get(i + 1);
                                JSONObject wh = new JSONObject();
                                if (item.has("wh")) {
                                    wh = item.optJSONObject("wh");
                                }
                                String lastHeight = wh.optString("height");
                                String lastWeight = wh.optString("weight");
                                record.put("last_height", lastHeight);
                                record.put("last_weight", lastWeight);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        this.items.add(record);
                        // The expanded flag is looked up by the record's "header" value, not its
                        // position. A missing header reads as 0, so header values must stay within
                        // 0 to size-1.
                        if (this.expanded[record.optInt("header")]) {
                            this.items.add(record.optJSONObject("wh"));
                        }
                    }
                    AppLog.debug(getClassName(HealthRecordInfoActivity.this), "wh this.list = " + this.items);
                    return;
                case "sight":
                    // Sight records are shown as-is, with no expandable detail rows.
                    this.items.addAll(this.records);
                    return;
                case "bodytest":
                case "swim":
                    AppLog.debug(getClassName(HealthRecordInfoActivity.this), "data = " + this.records);
                    for (int i = 0; i < this.records.size(); i++) {
                        try {
                            JSONObject record = (JSONObject) this.records.get(i);
                            this.items.add(record);
                            if (this.expanded[record.optInt("header")]) {
                                // The detail row is a separate copy, made by re-parsing the
                                // record's text, so removing "header" leaves the original record
                                // intact. Without "header", getItemViewType types the copy by
                                // logTag instead of SIGHT.
                                JSONObject detail = new JSONObject(record.toString());
                                detail.remove("header");
                                this.items.add(detail);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    AppLog.debug(getClassName(HealthRecordInfoActivity.this), "this.list = " + this.items);
                    return;
                case "stdhealth":
                    int index = 0;
                    while (true) {
                        if (index >= this.records.size()) {
                            return;
                        }
                        JSONObject record = (JSONObject) this.records.get(index);
                        this.items.add(record);
                        JSONArray dataList = new JSONArray();
                        // An expanded stdhealth group adds one row per "datalist" entry, and a
                        // missing list adds none. A non-object entry becomes a null row, which
                        // getItemViewType handles.
                        if (this.expanded[record.optInt("header")]) {
                            if (record.has("datalist")) {
                                dataList = record.optJSONArray("datalist");
                            }
                            for (int j = 0; j < dataList.length(); j++) {
                                this.items.add(dataList.optJSONObject(j));
                            }
                        }
                        index++;
                    }
                default:
                    return;
            }
        }

    }
}
