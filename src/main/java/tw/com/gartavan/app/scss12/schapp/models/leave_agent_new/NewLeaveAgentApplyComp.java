/*
 * Lets the user pick compensatory-leave records whose remaining hours cover a requested total,
 * then returns the picks to the calling activity. The intent supplies the needed hours, a
 * leave-class number and any earlier picks as slash-separated records; these are parsed into
 * record_list before the leave-data request is sent. When the cpsleave_data array arrives,
 * loadLeaveList builds return_list with each record's remaining and chosen hours.
 * LeaveRecordAdapter displays that list and toggles selections, keeping selected_hour_total and
 * the summary texts in step. The confirm card returns a result only once the chosen hours equal
 * the needed hours.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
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
import app.core2.AccountManager;
import app.date.DateTools;
import app.listener.UploadResultListener;
import base.BaseActivity;
import user.UserInfo;

import java.util.ArrayList;
import java.util.List;

import helper.ApiResultHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class NewLeaveAgentApplyComp extends BaseActivity implements UploadResultListener {
    private RoundedImageView accountImage;
    private AlleTextView positionText, nameText, sexText, chooseText, needText;
    private LinearLayout applicationLayout;
    private RecyclerView recyclerView;
    private String reqClassifyNo;
    /**
     * Simple class name used as the log tag, e.g. "NewLeaveAgentApplyComp" taken from the fully
     * qualified name.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private ProgressDialog progressDialog;
    /**
     * Hours the leave request needs, from the "total" extra (0 when absent); it is fixed after
     * parseIntentData and compared with selected_hour_total on confirm.
     */
    private double total_need = 0;
    /**
     * Added to by loadLeaveList and recomputed from scratch by updateItems after every row tap;
     * the need text shows total_need minus this value.
     */
    private double selected_hour_total = 0; // 已選擇請假時(日+時+分)總共轉換成小時的時數
    /**
     * Earlier picks from the intent, one JSONObject per record with "id" and a whole-number
     * "hour"; only loadLeaveList reads it, to pre-fill matching rows.
     */
    private final List record_list = new ArrayList();
    /**
     * Rows built from the server response; it is also the adapter's item list, so row taps mutate
     * these objects and the confirm button reads them.
     */
    private final List return_list = new ArrayList();
    private CardView correctCardView;
    private AppGlobals session;
    private UserInfo userInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppGlobals.getInstance().pushActivity(this);
        setContentView(R.layout.activity_new_leave_agent_apply_comp);
        setupPage();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event, not auto-repeats, cancels the page through goBack.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void setupPage() {
        session = AppGlobals.getInstance();
        userInfo = AccountManager.getInstance(this).getCurrentUser();

        // Views must be found before parseIntentData, which writes the hour texts, and the intent
        // must be parsed before requestLeaveData reads reqClassifyNo and loadLeaveList reads
        // record_list.
        findViews();
        parseIntentData();
        setupNavigation();
        setupConfirmButton();

        try {
            positionText.setText(null == userInfo.getPosName() ? "" : userInfo.getPosName());
            nameText.setText(null == userInfo.getName() ? "" : userInfo.getName());
            String picurl = userInfo.getPhotoPath();
            // An empty photo path skips the image load, leaving the layout's own image in place.
            if (! "".equals(picurl)) {
                picurl = session.getTargetUrlBase() + picurl;
                AppLog.debug(tag, "picurl = " + picurl);
                Glide.with(this).load(picurl).error(R.drawable.icon_account_default).into(accountImage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Not cancellable by the user. It stays up until one of the API callbacks dismisses it, or
        // until the request cannot be built.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        String message = getString(R.string.loading);
        progressDialog.setMessage(message);
        progressDialog.show();

        // The response arrives through onResultArray or onResult, both of which dismiss the dialog
        // shown above.
        requestLeaveData();

    }

    /**
     * Reads the extras; "data" holds earlier picks as comma-joined records of id, days, hours and
     * further fields, each record ending in a slash.
     */
    private void parseIntentData() {
        Intent intent = getIntent();
        String data = intent.getStringExtra("data");
        AppLog.debug(tag, "data = " + data);
        total_need = intent.getDoubleExtra("total", 0); //申請假別所需的轉成小時的總共請假時數(日+時+分)
        AppLog.debug(tag, "total_need = " + total_need);
        reqClassifyNo = intent.getStringExtra("reqclassify_no");


        // Before any leave data loads, the whole need is shown as outstanding and nothing as
        // chosen.
        showHourTexts(total_need, 0);

        if (! data.equals("")) {
            // Drops the final slash so that split yields no empty trailing record:
            // "12,0,11,30/45,1,,0/" becomes the records "12,0,11,30" and "45,1,,0".
            data = data.substring(0, data.length() - 1);
            String[] data2 = data.split("/");
            for (int i = 0; i < data2.length; i ++) {
                // The -1 limit keeps empty fields, so a blank day or hour still has its index and
                // is read as 0.
                String[] temp = data2[i].split(",", -1);
                try {
                    JSONObject jsonObject = new JSONObject();
                    int use_day = Integer.parseInt(temp[1].equals("") ? "0" : temp[1]);
                    int use_hour = Integer.parseInt(temp[2].equals("") ? "0" : temp[2]);
                    jsonObject.put("id", temp[0]);
                    // A day counts as 8 hours, and fields after the hour are not read: "45,1,,0"
                    // gives id 45 with 8 hours, and "12,1,3,30" gives id 12 with 11 hours.
                    jsonObject.put("hour", (use_day * 8) + use_hour);
                    record_list.add(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            AppLog.debug(tag, "record_list = " + record_list);
        }
    }

    /**
     * Turns two hour amounts into day/hour/minute strings through ApiResultHelper.getTimePart. The
     * first amount goes to needText, and callers pass the still-unassigned hours there; the second
     * goes to chooseText as the chosen hours.
     */
    private void showHourTexts(double total_hour, double choose_hour) {
        int n_day = ApiResultHelper.getTimePart(total_hour, "days");
        int n_hour = ApiResultHelper.getTimePart(total_hour, "hours");
        int n_minute = ApiResultHelper.getTimePart(total_hour, "minutes");

        needText.setText(String.format("%s日%s時%s分", n_day, n_hour, n_minute));

        int distribute_day = ApiResultHelper.getTimePart(choose_hour, "days");
        int distribute_hour = ApiResultHelper.getTimePart(choose_hour, "hours");
        int distribute_minute = ApiResultHelper.getTimePart(choose_hour, "minutes");

        chooseText.setText(String.format("%s日%s時%s分", distribute_day, distribute_hour, distribute_minute));

    }

    private void onBackClick(View view) {
        goBack();
    }

    private void findViews() {
        accountImage = findViewById(R.id.accountImg);
        positionText = findViewById(R.id.positionText);
        nameText = findViewById(R.id.nameText);
        sexText = findViewById(R.id.sexText);
        applicationLayout = findViewById(R.id.applicationLinear);
        recyclerView = findViewById(R.id.recyclerView);
        chooseText = findViewById(R.id.chooseText);
        needText = findViewById(R.id.needText);
        correctCardView = findViewById(R.id.correctCardView);
    }

    private void setupConfirmButton() {
        correctCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The two doubles must match exactly; any other value shows the insufficient-hours
                // toast and keeps the page open.
                if (total_need == selected_hour_total) {
                    String subjects = "";
                    for (int i = 0; i < return_list.size(); i ++) {
                        JSONObject object = (JSONObject) return_list.get(i);
                        AppLog.debug(tag, "object = " + object);
                        String id = object.has("id") ? object.optString("id") : "";
                        double choose = object.optDouble("use_hour"); // = 小時
                        // Rows with no chosen hours are left out of the memo.
                        if (choose != 0) {
                            int hour = (int) choose;
                            int minute = ApiResultHelper.getTimePart(choose, "minutes");
                            // Each chosen row becomes its id, a zero day field, the truncated
                            // whole hours and the getTimePart minutes, ending in a slash; so 11
                            // hours on row 12 starts "12,0,11,".
                            subjects += String.format("%s,%s,%s,%s/", id, "0", hour, minute);
                        }
                    }
                    AppLog.debug(tag, "補休單 = " + subjects);
                    Intent intent = new Intent();
                    intent.putExtra("req_memo", subjects);
                    intent.putExtra("total_need", total_need);
                    // Result code 1 marks success with the memo and the need; goBack returns
                    // RESULT_CANCELED instead.
                    setResult(1, intent);
                    finish();
                 } else {
                    Toast.makeText(NewLeaveAgentApplyComp.this, "補休時數不足", Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * Builds one row per server record with its remaining hours, pre-fills rows that match an
     * earlier pick, then installs the adapter; onResultArray calls it only for a non-empty
     * cpsleave_data response.
     */
    private void loadLeaveList(JSONArray response) throws JSONException {
        for (int i = 0; i < response.length(); i ++) {
            JSONObject mainObject = response.getJSONObject(i);

            String id = mainObject.has("id") ? mainObject.getString("id") : "";
            int restDay = mainObject.optInt("rest_day", 0);
            int restHour = mainObject.optInt("rest_hour", 0);
            int restMin = mainObject.optInt("rest_min", 0);
            String reason = mainObject.has("reason") ? mainObject.getString("reason") : "";
            String limited_day = mainObject.has("limited_day") ? mainObject.getString("limited_day") : "";
            JSONObject object = new JSONObject();
            object.put("id", id);
            object.put("reason", reason);
            object.put("limited_day", limited_day);

            // These are the remaining hours before this page's picks; toHours converts the
            // server's day, hour and minute parts.
            double not_use_hour = ApiResultHelper.toHours(restDay, restHour, restMin); // 剩餘休假換算小時
            double use_hour = 0; // 已選擇的日時分換算小時

            // The first earlier pick with the same id is taken off the remaining hours and becomes
            // this row's chosen hours; e.g. 20 remaining and a pick of 11 give use_hour 11 and
            // not_use_hour 9.
            for (int k = 0; k < record_list.size(); k ++) {
                JSONObject jsonObject = (JSONObject) record_list.get(k);
                String id2 = jsonObject.has("id") ? jsonObject.getString("id") : "";
                String subject_hour_text = jsonObject.has("hour") ? jsonObject.getString("hour") : "0";

                if (id.equals(id2)) {
                    // "hour" was stored as an int in parseIntentData, so getString yields its
                    // digits and parseInt recovers the number.
                    use_hour = Integer.parseInt(subject_hour_text);
                    not_use_hour -= use_hour;
                    break;
                }
            }

            object.put("use_hour", use_hour);
            object.put("not_use_hour", not_use_hour);

            // Adds into the field, which starts at 0 in a fresh activity, so after the loop it
            // holds the sum of all pre-filled picks.
            selected_hour_total += use_hour;

            return_list.add(object);
        }
        // Shows what is still unassigned after the pre-filled picks; e.g. a need of 16 with 11
        // pre-filled shows 5 hours outstanding and 11 chosen.
        showHourTexts(total_need - selected_hour_total, selected_hour_total);

        AppLog.debug(tag, "return_list = " + return_list);
        // The adapter receives return_list itself, so row taps and the confirm button work on the
        // same objects.
        LeaveRecordAdapter recordAdapter = new LeaveRecordAdapter(NewLeaveAgentApplyComp.this, return_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(recordAdapter);

    }

    public void goBack() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void setupNavigation() {
        NavigationBar bar = NavigationBar.newInstance();
        bar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null,
                Color.WHITE, this::onBackClick));
        bar.setTitle(getString(R.string.leave_agent_title));
        FragmentManager fmanager = getSupportFragmentManager();
        FragmentTransaction transaction = fmanager.beginTransaction();
        // Adds the bar when the container is empty, or replaces the one already there;
        // commitAllowingStateLoss lets the commit run even after state has been saved.
        if (fmanager.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, bar);
            transaction.commitAllowingStateLoss();
        } else {
            transaction.replace(R.id.modeltopLayout, bar);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Error path: dismisses the loading dialog and shows the server's "message", or a generic
     * error string when that key is absent.
     */
    @Override
    public void onResult(JSONObject response, String ApiName) {

            try {
                progressDialog.dismiss();
                String message = response.has("message") ? response.getString("message") : getString(R.string.unkoown_error);
                // Keeps only the text after the first colon, e.g. "E12:Token expired" shows "Token
                // expired"; without a colon, indexOf is -1 and the whole message is kept.
                String message_ = message.substring(message.indexOf(":") + 1);
                new AlertDialog.Builder(NewLeaveAgentApplyComp.this)
                        .setTitle(R.string.error)
                        .setMessage(message_)
                        .setPositiveButton(R.string.confirm, null)
                        .show();
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * Success path for array responses. Only cpsleave_data is handled, and an empty array returns
     * before any adapter is set, leaving nothing chosen.
     */
    @Override
    public void onResultArray(JSONArray response, String ApiName, JSONObject objectResponse) throws JSONException {
        AppLog.debug(tag, "ApiName = " + ApiName + " para = " + response + " extra = " + objectResponse);
        progressDialog.dismiss();

        switch (ApiName) {
            case "cpsleave_data":
                if (response.length() < 1) {
                    return;
                }
                loadLeaveList(response);
                break;
        }

    }

    protected void requestLeaveData() {
        try {
            JSONObject para = new JSONObject();
            para.put("method", "select2");
            // parseInt throws on a non-numeric teacher id; the catch below then dismisses the
            // loading dialog so the page is not stuck behind it.
            para.put("teaid", Integer.parseInt(userInfo.getTeacherId()));
            para.put("time_over", "0");
            para.put("show_visible_only", "1");
            para.put("reqclassify_no", reqClassifyNo);

            para.put("angular", "1");
            (new LeaveAgentApi(this)).getCpsleaveData(session.getTargetUrlBase(), para, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Shows the return_list rows and toggles a row's chosen hours on tap, writing the totals back
     * into the activity's fields.
     */
    public class LeaveRecordAdapter extends RecyclerView.Adapter {

        private final LayoutInflater inflater;
        private List items;

        public LeaveRecordAdapter(Context context, List values) {
            inflater = LayoutInflater.from(context);
            items = values;
        }

        /**
         * Recomputes selected_hour_total as the sum of every row's use_hour, refreshes both
         * summary texts, then rebinds all rows.
         */
        public void updateItems(List values) {

            selected_hour_total = 0;

            for (int i = 0; i < values.size(); i ++) {
                JSONObject object = (JSONObject) values.get(i);
                double use_hour = object.optDouble("use_hour");
                selected_hour_total += use_hour;
            }

            AppLog.debug(tag, String.format("return_list = %s", return_list));
            showHourTexts(total_need - selected_hour_total, selected_hour_total);
            this.items = values;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout layout;
            AlleTextView titleText, contentText, chooseText, deadlineText;
            CardView cardView;

            ItemViewHolder(@NonNull View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                titleText = itemView.findViewById(com.youth.banner.R.id.title);
                contentText = itemView.findViewById(R.id.content);
                chooseText = itemView.findViewById(R.id.choose);
                deadlineText = itemView.findViewById(R.id.deadline);
                cardView = itemView.findViewById(R.id.cardview);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // item is the list's own object, so the puts in the click handler change return_list
            // directly.
            final JSONObject item = (JSONObject) items.get(position);
            ItemViewHolder viewHolder = (ItemViewHolder) holder;
            try {
                String id = item.has("id") ? item.getString("id") : "";
                String title = item.has("reason") ? item.getString("reason") : ""; // 假別
                String limited_day = item.has("limited_day") ? item.getString("limited_day") : ""; // 期限
                double not_use_hour = item.optDouble("not_use_hour");
                double use_hour = item.optDouble("use_hour");

                AppLog.debug(tag, "use_hour = " + use_hour);
                AppLog.debug(tag, "not_use_hour = " + not_use_hour);

                viewHolder.titleText.setText(title);
                if (! limited_day.equals("")) {
                    String limitedDay = DateTools.formatDate(limited_day, "YYY-MM-dd");
                    viewHolder.deadlineText.setText(String.format("%s 到期", limitedDay));
                }

                // A row with chosen hours shows its remaining time in red and shows the
                // chosen-time card; otherwise the remaining time is grey and the card is hidden.
                if (use_hour > 0) {
                    viewHolder.contentText.setTextColor(Color.parseColor("#ff6969"));
                    viewHolder.contentText.setText(String.format("剩餘 %s日%s時%s分",
                            ApiResultHelper.getTimePart(not_use_hour, "days"), ApiResultHelper.getTimePart(not_use_hour, "hours"), ApiResultHelper.getTimePart(not_use_hour, "minutes")));

                    viewHolder.cardView.setVisibility(View.VISIBLE);
                    viewHolder.chooseText.setText(String.format("已選擇%s時%s分",
                            ApiResultHelper.getTimePart(use_hour, "hours"), ApiResultHelper.getTimePart(use_hour, "minutes")));

                } else {
                    viewHolder.contentText.setTextColor(Color.parseColor("#bdbdbd"));
                    viewHolder.contentText.setText(String.format("剩餘 %s日%s時%s分",
                            ApiResultHelper.getTimePart(not_use_hour, "days"), ApiResultHelper.getTimePart(not_use_hour, "hours"), ApiResultHelper.getTimePart(not_use_hour, "minutes")));
                    viewHolder.cardView.setVisibility(View.GONE);
                }

                // The handler captures position, use_hour and not_use_hour at bind time;
                // updateItems calls notifyDataSetChanged, so every row is rebound with fresh
                // values after each tap.
                viewHolder.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Deselecting gives the chosen hours back to the row's remaining hours
                            // and sets the chosen hours to 0.
                            if (use_hour > 0) {
                                item.put("use_hour", 0);
                                item.put("not_use_hour", not_use_hour + use_hour);
                                // Removing and re-inserting puts the same mutated object back at
                                // its index before the totals are recomputed.
                                return_list.remove(position);
                                return_list.add(position, item);

                                updateItems(return_list);
                            } else {
                                // Selecting takes the smaller of the outstanding need and the
                                // row's remaining hours. With a need of 8 and 3 chosen, a row
                                // holding 6 gets 5 and keeps 1, and a row holding 4 gets 4 and
                                // keeps 0. Once the need is fully covered, a tapped row gets 0.
                                if ((total_need - selected_hour_total) < not_use_hour) {
                                    item.put("use_hour", total_need - selected_hour_total);
                                    item.put("not_use_hour", not_use_hour - (total_need - selected_hour_total));
                                } else {
                                    item.put("use_hour", not_use_hour);
                                    item.put("not_use_hour", 0);
                                }

                                return_list.remove(position);
                                return_list.add(position, item);
                                updateItems(return_list);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.activity_new_leave_agent_apply_comp_list, parent, false);
            return new ItemViewHolder(view);
        }

    }

}
