/*
 * Shows a stored-value usage history in one of three modes chosen by intent extras: the user's own
 * account (is_self), a selected teacher (fromTea), or a classroom (the default). onCreate fills a
 * header from the shared classInfo JSON and sends requests through AttachmentHelper. Answers come
 * back through onResultArray, which dispatches on the API name, and errors come back through
 * onResult. Month rows become tabs, followed by one trailing stored-history tab, and loadPage
 * chooses the request for the selected tab. The records list and the showingStored flag are shared
 * state that the nested RecordAdapter reads to pick one of two row layouts.
 */
package tw.com.gartavan.app.scss12.schapp.models.ems;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.AttachmentHelper;
import app.core.AbsentRefreshListener;
import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.AccountManager;
import app.core2.TeacherClassStore;
import app.date.DateTools;
import app.listener.UploadResultListener;

import base.BaseActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.pub.TabFragment;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import user.ClassInfo;
import user.UserInfo;

public class EmsAddValueClsActivity extends BaseActivity implements UploadResultListener, AbsentRefreshListener
{
    /**
     * Keeps only the simple class name for logging; for example "a.b.EmsAddValueClsActivity"
     * becomes "EmsAddValueClsActivity".
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private AppGlobals session;

    private ProgressDialog progressDialog;

    private LinearLayout headerLayout;
    private AlleTextView clsText;
    private AlleTextView teaText;
    private AlleTextView moneyText;
    private AlleTextView hintText;
    private CardView hintCardView;
    private RecyclerView recyclerView;
    private RecordAdapter adapter;
    private AlleTextView headerTitleText;

    private ArrayList tabItems;

    /**
     * Month rows from the server; index i is tab i, and index months.length() is the
     * stored-history tab.
     */
    private JSONArray months;
    /**
     * Chooses the row layout in onBindViewHolder; loadPage sets it each time a tab is selected.
     */
    private boolean showingStored = false;

    /**
     * When true, the screen opens on the stored-history tab instead of the first month.
     */
    private boolean fromStored = false;
    private boolean fromTea;
    private boolean isSelf;

    private UserInfo userInfo;

    private JSONObject classInfo;

    /**
     * Filled in by applyStoredInfo; self-mode history and month requests read it, so it is empty
     * until that response arrives.
     */
    private String idno;

    int balanceAlertMoney = 0;

    /**
     * Rows that the adapter reads through getRecords; applyRecords replaces the whole list on each
     * response.
     */
    private ArrayList records = new ArrayList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppGlobals.getInstance().pushActivity(this);
        setContentView(R.layout.models_ems_add_value_cls);
        initData();


    }

    private void initData() {
        session = AppGlobals.getInstance();
        userInfo = AccountManager.getInstance(this).getCurrentUser();
        // Created before findViews, because findViews attaches it to the RecyclerView.
        adapter = new RecordAdapter(this);
        classInfo = AppGlobals.getInstance().getUserInfo();
        fromStored = getIntent().getBooleanExtra("fromStored", false);
        fromTea = getIntent().getBooleanExtra("fromTea", false);
        isSelf = getIntent().getBooleanExtra("is_self", false);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");

        // The views must be found first, because bindHeader writes into them and addHeader adds to
        // headerLayout.
        findViews();
        bindHeader();
        addHeader();
        setupEmpty();

        // is_self takes priority over fromTea when both extras are set.
        if (isSelf) {
            requestSelfInfo();
        } else if (fromTea) {
            requestTeacherInfo(classInfo.optString("idno"));
        } else {
            // Class mode asks for the balance and the month list together; the month answer builds
            // the tabs.
            requestStoredValue();
            requestMonths();
        }
    }

    private void requestStoredValue() {
        JSONObject param = new JSONObject();
        AttachmentHelper helper = new AttachmentHelper(this);
        helper.getStoredValueByToken(session.getTargetUrlBase(), param, session.getAccessToken());
    }

    private void requestTeacherInfo(String idno) {
        JSONObject param = new JSONObject();

        try {
            param.put("seyear", userInfo.getSchoolYear());
            param.put("idno", idno);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AttachmentHelper helper = new AttachmentHelper(this);
        helper.getTeacherInfo(session.getTargetUrlBase(), param, session.getAccessToken());
    }

    private void bindHeader() {
        // Self mode leaves the header empty here; applyStoredInfo fills it once the balance
        // arrives.
        if (isSelf)
            return;

        if (fromTea) {
            String clsname = "";
            String teaname = classInfo.optString("teaname");
            double balance = classInfo.optDouble("balance");
            // Drops a trailing ".0": 250.0 becomes "250.0" and then "250", while 250.5 stays
            // "250.5".
            String balanceStr = String.format("%.1f", balance).replace(".0", "");

            clsText.setText(clsname);
            teaText.setText(String.format("老師%s", teaname));
            moneyText.setText(balanceStr);
            setNavTitle(teaname);
        } else {
            String _usedUnit = classInfo.optString("used_unit");
            String clsname = classInfo.optString("classname");

            // Falls back to the "_used_unit" field when the class name is empty.
            if (clsname.isEmpty())
                clsname = classInfo.optString("_used_unit");

            double balance = classInfo.optDouble("balance");
            String balanceStr = String.format("%.1f", balance).replace(".0", "");
            // The tutor is looked up by the "used_unit" value; with no match the teacher line
            // shows the prefix only.
            ClassInfo ci = TeacherClassStore.getInstance(this).findByClassId(_usedUnit);
            String tutor = ci != null ? ci.getTeaname() : "";

            clsText.setText(clsname);
            teaText.setText(String.format("導師%s", tutor));
            moneyText.setText(balanceStr);
            setNavTitle(clsname);
        }
    }

    private void findViews() {
        headerLayout = findViewById(R.id.headerLayout);
        clsText = findViewById(R.id.clsText);
        teaText = findViewById(R.id.teaText);
        moneyText = findViewById(R.id.moneyText);

        hintText = findViewById(R.id.hintText);
        hintCardView = findViewById(R.id.hintCardView);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    private void addHeader() {
        // The header row is inflated without a parent; its title is hidden on the stored-history
        // tab and shown on month tabs.
        View layout = LayoutInflater.from(this).inflate(R.layout.models_ems_add_value_cls_header_item, null);
        headerLayout.addView(layout);

        headerTitleText = layout.findViewById(R.id.headerTitleText);
    }

    class RecordAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;

        public RecordAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_ems_add_value_cls_list_item, parent, false);
            return new RecordHolder(view);
        }

        /**
         * Holders are recycled, so every branch sets the text, the colours and balText visibility
         * again; otherwise a row would keep values from its previous binding.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            RecordHolder r = (RecordHolder) holder;
            JSONObject json = (JSONObject) getRecords().get(position);

            // Stored-history rows carry con_time, stored_display_name and stored_value, and show
            // no running balance.
            if (isShowingStored()) {
                String date = json.optString("con_time");
                String memo = json.optString("stored_display_name");
                int money = json.optInt("stored_value");

                String dateFmt = DateTools.formatByStyle(date, false, "33");

                SpannableString spannableString;
                String moneyStr;
                // The sign chooses the label: -50 shows "退費" in green with "-50", while 120 or 0
                // shows "儲值" in orange with "+120" or "+0".
                if (money < 0) {
                    String dset = "退費 " + memo;
                    spannableString = new SpannableString(dset);

                    int color = Color.parseColor("#1da58b");
                    ForegroundColorSpan cset = new ForegroundColorSpan(color);

                    int color2 = Color.parseColor("#6e6e6e");
                    ForegroundColorSpan cset2 = new ForegroundColorSpan(color2);

                    // Range 0 to 3 covers the two-character label and its space, and the memo
                    // after it gets the grey span.
                    spannableString.setSpan(cset, 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableString.setSpan(cset2,3, dset.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    r.moneyText.setTextColor(Color.parseColor("#1da58b"));
                    moneyStr = String.valueOf(money);
                } else {
                    String dset = "儲值 " + memo;
                    spannableString = new SpannableString(dset);

                    int color = Color.parseColor("#ff891f");
                    ForegroundColorSpan cset = new ForegroundColorSpan(color);

                    int color2 = Color.parseColor("#6e6e6e");
                    ForegroundColorSpan cset2 = new ForegroundColorSpan(color2);

                    spannableString.setSpan(cset, 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableString.setSpan(cset2,3, dset.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    r.moneyText.setTextColor(Color.parseColor("#fd902f"));
                    moneyStr = "+" + money;
                }

                r.dateText.setText(dateFmt);
                r.historyText.setText(spannableString);
                r.moneyText.setText(moneyStr);
                // Stored rows hide the balance column.
                r.balText.setVisibility(View.GONE);
            } else {
                String date = json.optString("date");
                String type = json.optString("type");
                String memo = json.optString("memo");
                int money = json.optInt("money");
                double balance = json.optDouble("balance");
                // Prefixed with "$" and loses a trailing ".0": 80.0 gives "$80" and 80.5 gives
                // "$80.5".
                String balanceStr = String.format("$%.1f", balance).replace(".0", "");

                String dateFmt = DateTools.formatByStyle(date, false, "33");


                SpannableString spannableString;
                String moneyStr;
                // Usage rows show the money value exactly as received, with no added sign.
                if (type.equals("used")) {
                    String dset = "使用 " + memo;
                    spannableString = new SpannableString(dset);

                    int color = Color.parseColor("#1da58b");
                    ForegroundColorSpan cset = new ForegroundColorSpan(color);

                    int color2 = Color.parseColor("#6e6e6e");
                    ForegroundColorSpan cset2 = new ForegroundColorSpan(color2);

                    spannableString.setSpan(cset, 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableString.setSpan(cset2,3, dset.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    r.moneyText.setTextColor(Color.parseColor("#1da58b"));
                    moneyStr = String.valueOf(money);
                } else {
                    // For any type other than "used", the sign of money decides between refund and
                    // top-up, as in the stored-history branch.
                    if (money < 0) {
                        String dset = "退費 " + memo;
                        spannableString = new SpannableString(dset);

                        int color = Color.parseColor("#1da58b");
                        ForegroundColorSpan color1 = new ForegroundColorSpan(color);

                        int color2 = Color.parseColor("#6e6e6e");
                        ForegroundColorSpan cset2 = new ForegroundColorSpan(color2);

                        spannableString.setSpan(color1, 0,3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString.setSpan(cset2,3, dset.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        r.moneyText.setTextColor(Color.parseColor("#1da58b"));

                        moneyStr = String.valueOf(money);
                    } else {
                        String dset = "儲值 " + memo;
                        spannableString = new SpannableString(dset);

                        int color = Color.parseColor("#ff891f");
                        ForegroundColorSpan cset = new ForegroundColorSpan(color);

                        int color2 = Color.parseColor("#6e6e6e");
                        ForegroundColorSpan cset2 = new ForegroundColorSpan(color2);

                        spannableString.setSpan(cset, 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString.setSpan(cset2,3, dset.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        r.moneyText.setTextColor(Color.parseColor("#fd902f"));

                        moneyStr = "+" + money;
                    }
                }

                r.dateText.setText(dateFmt);
                r.historyText.setText(spannableString);
                r.moneyText.setText(moneyStr);
                r.balText.setText(balanceStr);
                // Set visible again because this holder may have been bound to a stored row that
                // hid it.
                r.balText.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            // Reads the current list each time, so a list replaced by applyRecords is picked up
            // after notifyDataSetChanged.
            return getRecords().size();
        }

        class RecordHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;

            AlleTextView dateText;
            AlleTextView historyText;
            AlleTextView moneyText;
            AlleTextView balText;

            RecordHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                dateText = itemView.findViewById(R.id.dateText);
                historyText = itemView.findViewById(R.id.historyText);
                moneyText = itemView.findViewById(R.id.moneyText);
                balText = itemView.findViewById(R.id.balText);
            }
        }
    }

    private void setupEmpty() {
    }

    @Override
    public void onResultArray(JSONArray jsonArray, String s, JSONObject jsonObject) throws JSONException {
        AppLog.debug(tag, "ApiName = " + s + " para = " + jsonArray);
        // Month and day names for class and person share the same handlers; unknown names are
        // ignored.
        switch (s) {
            case "getwatt_month": applyMonths(jsonArray); break;
            case "getwatt_day": applyRecords(jsonArray); break;
            case "peo_getwatt_month": applyMonths(jsonArray); break;
            case "peo_getwatt_day": applyRecords(jsonArray); break;
            case "getStored_value_by_token": applyStoredInfo(jsonArray); break;
            case "getStored_history": applyRecords(jsonArray); break;
            case "getStored_history_peo": applyRecords(jsonArray); break;
            case "getSetting": applySetting(jsonArray); break;
        }
    }

    @Override
    public void onResult(JSONObject jsonObject, String s) {
        try {
            // Dismissed first so the spinner closes on error even if building the message fails.
            progressDialog.dismiss();

            String message;
            if (jsonObject.has("message"))
                message = jsonObject.getString("message");
            else
                message = getString(R.string.unkoown_error);

            // Keeps the text after the first colon: "E01:Bad token" becomes "Bad token"; with no
            // colon, indexOf gives -1 and substring(0) keeps the whole message.
            int i = message.indexOf(":");
            message = message.substring(i+1);

            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void applySetting(JSONArray jsonArray) throws JSONException {
        try {
            // With no setting row, the hint card stays as the layout left it.
            if (jsonArray.length() < 1)
                return;

            JSONObject json = jsonArray.getJSONObject(0);

            String balance_alert_enabled = json.optString("balance_alert_enabled");

            // Only the exact string "1" shows the card; for example, a money value of 100 puts 100
            // into the hint text.
            if (balance_alert_enabled.equals("1")) {
                hintCardView.setVisibility(View.VISIBLE);
                balanceAlertMoney = json.optInt("balance_alert_money");
                String format = String.format("當儲值金低於%d元時，系統將會自動推播通知班導師", balanceAlertMoney);
                hintText.setText(format);
            } else {
                hintCardView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            throw e;
        }
    }

    private void applyRecords(JSONArray jsonArray) throws JSONException {
        try {
            // Any failure while dismissing is ignored so the list still updates.
            progressDialog.dismiss();
        } catch (Exception e) {
        }

        // A new list is built rather than the old one being cleared; getRecords always returns the
        // field, so the adapter sees the new list.
        records = new ArrayList();

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject json = jsonArray.getJSONObject(i);

            records.add(json);
        }

        // Redraws every row, which also applies the layout chosen by the current showingStored
        // value.
        adapter.notifyDataSetChanged();
    }

    /**
     * An empty response closes the progress dialog and nothing follows.
     */
    private void applyStoredInfo(JSONArray jsonArray) throws JSONException {
        if (jsonArray.length() < 1) {
            progressDialog.dismiss();
            return;
        }

        // Only the first row is used.
        JSONObject json = jsonArray.getJSONObject(0);
        String teaName = json.optString("teaname");
        double balance = json.optDouble("balance");
        String balanceStr = String.format("%.1f", balance).replace(".0", "");

        // Stored here for the self-mode requests that follow.
        idno = json.optString("idno");

        clsText.setText("");
        teaText.setText(String.format("老師%s", teaName));
        moneyText.setText(balanceStr);
        setNavTitle(teaName);

        // Chains into the teacher-info request; the progress dialog shown by requestSelfInfo is
        // not dismissed on this path.
        requestTeacherInfo(idno);
    }

    private void applyMonths(JSONArray jsonArray) {
        months = jsonArray;

        // For example, with 3 months fromStored selects tab 3, the stored-history tab, while the
        // default selects tab 0, the first month.
        if (fromStored) {
            showMonthTabs(months.length());
            loadPage(months.length());
        } else {
            showMonthTabs(0);
            loadPage(0);
        }
    }

    public void showMonthTabs(int position) {
        FragmentManager fm;
        FragmentTransaction transaction;
        Fragment fragment;

        fm = getSupportFragmentManager();
        transaction = fm.beginTransaction();
        fragment = fm.findFragmentById(R.id.switchTabLayout);

        // Must run first, because it rebuilds tabItems, which is read just below.
        buildMonthTabs();
        int screnSize = 4;
        int size = tabItems.size();
        String [] tabName = new String[size];

        for (int i = 0; i < tabItems.size(); i++) {
            JSONObject json = (JSONObject)tabItems.get(i);
            // Each tab name is passed as the JSON text of its item, for example {"name":"..."}.
            tabName[i] = json.toString();
        }

        // Shows at most 4 tabs at once: 6 tabs give 4, and 2 tabs give 2.
        size = tabName.length >= screnSize ? 4 : tabName.length;

        TabFragment tabFragment = TabFragment.newInstance(tabName, position, size, 14);

        // Adds the tab fragment the first time and replaces it on later calls, so the tab bars do
        // not stack.
        if (fragment == null) {
            transaction.add(R.id.switchTabLayout, tabFragment);
            transaction.commit();
        } else {
            transaction.replace(R.id.switchTabLayout, tabFragment);
            transaction.commit();
        }
    }

    private JSONArray buildMonthTabs() {
        tabItems = new ArrayList();
        JSONArray tabNames = new JSONArray();

        for (int i=0; i<months.length(); i++) {
            try {
                JSONObject json = months.getJSONObject(i);

                String monthDesc = json.optString("month_desc");

                JSONObject tabName = new JSONObject();
                tabName.put("name", monthDesc);

                tabItems.add(tabName);

                tabNames.put(tabName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The last tab is always the stored-history tab, so the tab count is months.length() + 1.
        JSONObject tab = null;
        try {
            tab = new JSONObject();
            tab.put("name", "儲值紀錄");
            tabItems.add(tab);
            tabNames.put(tab);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return tabNames;
    }

    private void requestMonths() {
        JSONObject param = new JSONObject();

        try {
            param.put("seyear", userInfo.getSchoolYear());
            param.put("classroom_uuid", classInfo.optString("uuid"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AttachmentHelper helper = new AttachmentHelper(this);
        helper.getMonths(session.getTargetUrlBase(), param, session.getAccessToken());
    }

    @Override
    public void loadPage(int position) {
        // The tab after the last month is the stored-value history
        if (months.length() == position) {
            // The history request goes out first, and the flag is set after it so rows are drawn
            // in the stored layout.
            requestRecords();

            showingStored = true;
            headerTitleText.setVisibility(View.GONE);
        } else {
            // Month tabs use the month row layout and show the header title.
            showingStored = false;
            headerTitleText.setVisibility(View.VISIBLE);
            try {
                JSONObject json = months.getJSONObject(position);
                String vyear = json.optString("vyear");
                String vmonth = json.optString("vmonth");

                // Teacher and self modes use the per-person month endpoint keyed by classInfo's
                // idno (self mode: its own); class mode uses the classroom uuid.
                if (fromTea || isSelf)
                    requestPersonRecords(vyear, vmonth);
                else
                    requestClassRecords(vyear, vmonth);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void requestRecords() {
        // Dismissed in applyRecords on success or in onResult on error.
        progressDialog.show();

        JSONObject param = new JSONObject();

        try {
            // Self mode depends on idno from applyStoredInfo, so this must follow that response.
            if (isSelf) {
                param.put("idno", idno);

                AttachmentHelper helper = new AttachmentHelper(this);
                helper.getStoredHistory(session.getTargetUrlBase(), param, session.getAccessToken());
            } else if (fromTea) {
                param.put("idno", classInfo.optString("idno"));

                AttachmentHelper helper = new AttachmentHelper(this);
                helper.getStoredHistory(session.getTargetUrlBase(), param, session.getAccessToken());
            } else {
                param.put("classroom_uuid", classInfo.optString("uuid"));

                AttachmentHelper helper = new AttachmentHelper(this);
                helper.getWattDay(session.getTargetUrlBase(), param, session.getAccessToken());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void requestClassRecords(String vyear, String vmonth) {
        progressDialog.show();

        JSONObject param = new JSONObject();

        try {
            param.put("seyear", userInfo.getSchoolYear());
            param.put("classroom_uuid", classInfo.optString("uuid"));
            param.put("vyear", vyear);
            param.put("vmonth", vmonth);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AttachmentHelper helper = new AttachmentHelper(this);
        helper.getWattMonth(session.getTargetUrlBase(), param, session.getAccessToken());
    }

    private void requestPersonRecords(String vyear, String vmonth) {
        progressDialog.show();

        JSONObject param = new JSONObject();

        try {
            param.put("seyear", userInfo.getSchoolYear());
            // Self mode uses the stored idno; teacher mode uses the idno in classInfo.
            param.put("idno", isSelf ? idno : classInfo.optString("idno"));
            param.put("vyear", vyear);
            param.put("vmonth", vmonth);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AttachmentHelper helper = new AttachmentHelper(this);
        helper.getPeoWattMonth(session.getTargetUrlBase(), param, session.getAccessToken());
    }

    private void requestSelfInfo() {
        progressDialog.show();

        JSONObject param = new JSONObject();

        AttachmentHelper helper = new AttachmentHelper(this);
        // Its answer, getSetting, drives the low-balance hint card in applySetting.
        helper.getSetting(session.getTargetUrlBase(), param, session.getAccessToken());
        // the caller's own stored value: applyStoredInfo sets the idno and loads the months
        requestStoredValue();
    }

    private boolean isShowingStored() {
        return showingStored;
    }

    private ArrayList getRecords() {
        return records;
    }

    public void closeScreen() {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 means a held key closes the screen only once; other keys go to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            closeScreen();
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    private void setNavTitle(String title) {
        NavigationBar navigationBar = NavigationBar.newInstance();
        // The back chevron calls closeScreen, the same as the hardware back key.
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, -1, this::onBackClick));
        navigationBar.setTitle(String.format("%s使用歷程", title));
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Adds the bar the first time and replaces it afterwards, because bindHeader and
        // applyStoredInfo can both set the title.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
            ft.commit();
        }
    }

    private void onBackClick(View view) {
        closeScreen();
    }
}
