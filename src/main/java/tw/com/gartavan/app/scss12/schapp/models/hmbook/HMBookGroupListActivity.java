/*
 * Shows the school-wide contact book for one date as a list of class cards, or forwards to
 * HMBookListActivity when the mode is not "4". onCreate leads into initAll, which reads the date,
 * attaches the date bar, binds views and calls routeByMode before building the navigation bar. In
 * mode "4" two ApiRequest3 calls go out, and their replies come back through onSuccess2 or
 * onFailure, keyed by the names "getHomeBook" and "getText". The "getText" reply sets the shared
 * flags downloadAreaEnabled and teacherPublic and creates chatFragment; the navigation bar, the
 * tabs and the card clicks read these afterwards.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiRequest3;
import app.common.ClmUtils;
import app.core.ApiErrorListener;
import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.AccountManager;
import app.core2.PrefsHelper;
import app.date.DateTools;
import app.listener.ApiCallback;
import app.listener.UploadResultListener;

import base.BaseActivity;

import user.UserInfo;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.models.app_chat.AppChatManagerStatisticActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_chat.fragment.AppChatManagerListFragment;
import tw.com.gartavan.app.scss12.schapp.models.download.DownloadListActivity;
import tw.com.gartavan.app.scss12.schapp.pub.ModelDatebar;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.pub.SchTabLayout;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class HMBookGroupListActivity extends BaseActivity implements ApiCallback, UploadResultListener, ApiErrorListener {

    /**
     * Keeps only the simple class name for log tags, meaning everything after the last dot: a name
     * ending in ".hmbook.HMBookGroupListActivity" gives "HMBookGroupListActivity".
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private NavigationBar navigationBar;
    private AppGlobals session;
    private LayoutInflater inflater;
    private final Calendar calendar = Calendar.getInstance();
    private String nowDate = DateTools.currentTimestamp(8);
    /**
     * Any value other than "4" makes routeByMode forward to HMBookListActivity and close this
     * screen; routeByMode may overwrite this default.
     */
    private String clm2Mode = "1";
    private final String emptyText = "";
    private LinearLayout clsLayout;
    private AlleTextView clsText, noDataText, countText, medText, statText, tempText;
    private RecyclerView listRecycle;

    private SchTabLayout tabLayout;
    private LinearLayout homeBookLayout;
    private FrameLayout chatRoomLayout;
    private AppChatManagerListFragment chatFragment;

    private boolean teacherPublic;
    /**
     * Set only by the "getText" reply. setupNavigation reads it to decide whether the download
     * button appears, so the bar built before that reply has no download button.
     */
    boolean downloadAreaEnabled;
    private ImageView backIcon, settingsIcon, downloadIcon;
    private int tabIndex = 0;

    private UserInfo accountData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = AppGlobals.getInstance();
        session.pushActivity(this);
        setContentView(R.layout.models_hm_book_group_list);
        initAll();
    }

    private void readNowDate() {
        Intent intent = getIntent();
        // Without a "nowDate" extra (the homepage, the auto_time push) the default, today, stays.
        if (intent.getStringExtra("nowDate") != null) nowDate = intent.getStringExtra("nowDate");
    }

    private void initAll() {
        AccountManager accountManager = AccountManager.getInstance(this);
        accountData = accountManager.getCurrentUser();
        AppLog.debug(tag, "accountData = " + accountData);

        inflater = LayoutInflater.from(this);
        // readNowDate must run before setupDateBar and routeByMode, because both pass nowDate on,
        // to the date bar and to the forwarded activity.
        readNowDate();

        setupDateBar();
        bindViews();
        setupListeners();
        // Builds the first bar from the flags' current values; the "getText" reply rebuilds it
        // later with the loaded settings.
        routeByMode();
        setupNavigation(false);
    }

    private void bindViews() {

        clsLayout = findViewById(R.id.clsLayout);
        clsText = findViewById(R.id.clsText);
        noDataText = findViewById(R.id.nodata);
        listRecycle = findViewById(R.id.listRecycle);
        countText = findViewById(R.id.countText);

        medText = findViewById(R.id.medText);
        statText = findViewById(R.id.statText);
        tempText = findViewById(R.id.tempText);

        tabLayout = findViewById(R.id.layout_tab);
        homeBookLayout = findViewById(R.id.linear_home_book);
        chatRoomLayout = findViewById(R.id.fragment_app_chat_room);

        // The chat container starts hidden; only selectTab(1) shows it.
        chatRoomLayout.setVisibility(View.GONE);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        listRecycle.setLayoutManager(linearLayoutManager);
    }

    private void setupListeners() {
        // Each shortcut sends nowDate as it stands at click time, so a date picked in the date bar
        // carries over.
        medText.setOnClickListener(v -> {
            Intent intent = new Intent(HMBookGroupListActivity.this, MedicineListActivity.class);
            intent.putExtra("nowDate", nowDate);
            startActivity(intent);
        });

        statText.setOnClickListener(v -> {
            Intent intent = new Intent(HMBookGroupListActivity.this, HMBookStatMainActivity.class);
            intent.putExtra("nowDate", nowDate);
            // The statistics screen is opened in "year" mode with an empty nowYear extra.
            intent.putExtra("type", "year");
            intent.putExtra("nowYear", "");
            startActivity(intent);
        });
        tempText.setOnClickListener(v -> {
            Intent intent = new Intent(HMBookGroupListActivity.this, TempGroupListActivity.class);
            intent.putExtra("nowDate", nowDate);
            startActivity(intent);
        });
    }

    public void goBack() {
        finish();
    }

    private void onSettingsClick(View v) {
        openSettings();
    }

    private void onDownloadClick(View v) {
        openDownloads();
    }

    private void onBackClick(View v) {
        goBack();
    }

    private void onStatClick(View v) {
        openChatStatistic();
    }

    private void setupNavigation(boolean hasStat) {
        // Each call builds a fresh bar and fresh buttons and swaps them into modeltopLayout.
        // Calling it again, after "getText" or on a tab change, is how the right-side buttons get
        // refreshed.
        navigationBar = NavigationBar.newInstance();

        float textSize = getResources().getDimension(R.dimen.text_size_title),
                iconWidth = getResources().getDimension(R.dimen.pic_size),
                iconHeight = iconWidth,
                gap = getResources().getDimension(R.dimen.margin_plus_half);

        // =========================
        // 建立右側按鈕
        // =========================
        settingsIcon = NavigationBar.createButton(
                this,
                R.drawable.icon_settings_w2,
                iconWidth, iconHeight,
                Color.WHITE,
                v -> HMBookGroupListActivity.this.onSettingsClick(v)
        );

        downloadIcon = NavigationBar.createButton(
                this,
                R.drawable.icon_download_white,
                iconWidth, iconHeight,
                Color.WHITE,
                v -> HMBookGroupListActivity.this.onDownloadClick(v)
        );

        // =========================
        // 建立左側返回按鈕
        // =========================
        backIcon = NavigationBar.createButton(
                this,
                R.drawable.icon_chevron_left,
                null, null,
                Color.WHITE,
                v -> HMBookGroupListActivity.this.onBackClick(v)
        );

        // =========================
        // 設定 Left / Right / Title
        // =========================
        navigationBar.setLeftView(backIcon);


        // hasStat is true only for the chat tab, which gets the chat title and, for school admins,
        // a statistics button. The other branch gets the contact book title, with the download and
        // settings buttons each gated by its own flag.
        if (hasStat) {
            navigationBar.setTitle("親師留言簿");

            if (ClmUtils.isSchoolAdmin()) {
                LinearLayout statLayout = NavigationBar.createIconTextButton(
                        this,
                        R.drawable.icon_app_chat_statistic,
                        iconWidth, iconHeight,
                        Color.WHITE, "統計",
                        textSize, Color.WHITE
                        , v -> HMBookGroupListActivity.this.onStatClick(v)
                );
                navigationBar.setRightView(statLayout, gap);
            }

        } else {

            if (downloadAreaEnabled) {
                navigationBar.setRightView(downloadIcon, gap);
            }

            if (ClmUtils.isSchoolAdmin()) {
                navigationBar.setRightView(settingsIcon, gap);
            }

            navigationBar.setTitle("全校電子聯絡簿");
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentById(R.id.modeltopLayout);

        // Adds the bar the first time and replaces the one already in the container on later
        // calls, so bars do not pile up.
        if (fragment == null) {
            fragmentTransaction.add(R.id.modeltopLayout, navigationBar);
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, navigationBar);
        }
        fragmentTransaction.commit();
    }

    private void routeByMode() {
        // If the session lists the "app-clm2" program, the mode comes from the stored preference
        // and the admin check is skipped. Otherwise school admins get mode "4" and everyone else
        // keeps the default.
        if (session.hasProgramName("app-clm2")) {
            clm2Mode = PrefsHelper.getInstance(this).getString("app-clm2");
        } else if (ClmUtils.isSchoolAdmin()) {
            clm2Mode = "4";
        }

        if (clm2Mode.equals("4")) {
            loadGroupList();
            loadText();
        } else {
            // teacherPublic still holds its default false here, since only the mode "4" branch
            // requests the "getText" reply that sets it.
            Intent intent = new Intent(this, HMBookListActivity.class);
            intent.putExtra("clm2_teacher_public", teacherPublic);
            intent.putExtra("nowDate", nowDate);
            startActivity(intent);
            // finish removes this screen, so going back from the forwarded list does not return
            // here.
            finish();
        }
    }

    private void showGroups(JSONArray groupsArr) throws JSONException {
        // Holds the JSONObjects without a type parameter; GroupAdapter.onBindViewHolder casts them
        // back.
        ArrayList clsArr = new ArrayList();
        int allSign = 0, allCount = 0;
        for (int i = 0; i < groupsArr.length(); i++) {
            JSONObject clsObj = groupsArr.getJSONObject(i);
            int signInt, allInt;

            // A missing count key counts as 0. A present but non-numeric value makes getInt throw
            // JSONException, which leaves this method and propagates out of onSuccess2.
            if (clsObj.has("signcount")) {
                signInt = clsObj.getInt("signcount");

            } else {
                signInt = 0;
            }
            if (clsObj.has("stdcount")) {
                allInt = clsObj.getInt("stdcount");
            } else {
                allInt = 0;
            }
            allSign = allSign + signInt;
            allCount = allCount + allInt;

            clsArr.add(clsObj);
        }
        // Shows signed over total for the whole school: classes with 20/25 and 18/24 give "38/49",
        // and an empty array gives "0/0".
        countText.setText(allSign + "/" + allCount);


        // The no-data label appears only when the flattened array has no classes; the empty
        // adapter is still set below.
        if (clsArr.size() < 1) {
            noDataText.setVisibility(View.VISIBLE);
        } else {
            noDataText.setVisibility(View.GONE);
        }

        // A new adapter replaces the old one on each reply, so a date change swaps the whole list.
        RecyclerView.Adapter groupAdapter = new GroupAdapter(this, clsArr);
        listRecycle.setAdapter(groupAdapter);
        groupAdapter.notifyDataSetChanged();
    }

    private void setupDateBar() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentById(R.id.modeldatebarLayout);
        // Replaces any date bar already in the container, such as one restored with the activity,
        // instead of adding a second one.
        if (fragment == null) {
            fragmentTransaction.add(R.id.modeldatebarLayout, new ModelDatebar(this, nowDate));
        } else {
            fragmentTransaction.replace(R.id.modeldatebarLayout, new ModelDatebar(this, nowDate));
        }
        fragmentTransaction.commit();
    }

    /**
     * Called from the "getText" reply only when chat is enabled. Tab changes are routed to
     * selectTab, and tab 0 is selected at the start.
     */
    public void setupTabs() {
        tabLayout.setTabs(new String[]{"電子聯絡簿", "親師留言簿"});

        tabLayout.setSelectedTextColor(Color.parseColor("#888888"));
        tabLayout.setSelectedBgColor(Color.parseColor("#F6F8F9"));

        tabLayout.setUnselectedTextColor(Color.parseColor("#888888"));
        tabLayout.setUnselectedBgColor(Color.parseColor("#E8EAEB"));

        tabLayout.setIndicatorColor(Color.parseColor("#6C71A6"));
        tabLayout.setIndicatorHeight(4);

        tabLayout.setTextSize(16);
        tabLayout.setBoldSelected(false);

        tabLayout.setBadgeTextSize(11);

        tabLayout.setOnTabSelectedListener(this::selectTab);
        tabLayout.selectTab(0);
    }

    private void selectTab(int index) {
        tabIndex = index;
        // Index 0 shows the contact book with the plain bar. Index 1 shows the chat container and
        // the bar with the chat title, then attaches the chat fragment. Any other index only
        // updates tabIndex.
        switch (index) {
            case 0:
                homeBookLayout.setVisibility(View.VISIBLE);
                chatRoomLayout.setVisibility(View.GONE);
                setupNavigation(false);
                break;
            case 1:
                homeBookLayout.setVisibility(View.GONE);
                chatRoomLayout.setVisibility(View.VISIBLE);
                setupNavigation(true);
                showChatFragment();
                break;
        }

    }

    /**
     * Binds the flattened class objects from showGroups to cards. Each item is read with opt
     * getters, so missing keys show as empty text, 0 or hidden icons.
     */
    class GroupAdapter extends RecyclerView.Adapter {

        private final LayoutInflater inflater;
        private final Context ctx;
        private final ArrayList arr;

        public GroupAdapter(Context context, ArrayList data) {
            inflater = LayoutInflater.from(context);
            ctx = context;
            arr = data;
        }

        @Override
        public int getItemCount() {
            return arr.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView;

            itemView = inflater.inflate(R.layout.models_hm_book_group_list_item, parent, false);

            RecyclerView.ViewHolder holder = new GroupViewHolder(itemView);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final JSONObject obj = (JSONObject) arr.get(position);
            GroupViewHolder groupHolder = (GroupViewHolder) holder;

            String clsgrp = obj.optString("type");
            int signcount = obj.optInt("signcount");
            int stdcount = obj.optInt("stdcount");
            String classname = obj.optString("classname");
            String teaname = obj.optString("teaname");
            boolean hasPhoto = obj.optBoolean("has_photo");
            boolean hasAttachment = obj.optBoolean("has_attachment");
            String hmbook = obj.optString("hmbook");


            groupHolder.titleText.setText(classname);
            groupHolder.teaNameText.setText(teaname);

            if (hasPhoto) {
                groupHolder.photoIcon.setVisibility(View.VISIBLE);
            } else {
                groupHolder.photoIcon.setVisibility(View.GONE);
            }

            if (hasAttachment) {
                groupHolder.fileIcon.setVisibility(View.VISIBLE);
            } else {
                groupHolder.fileIcon.setVisibility(View.GONE);
            }

            // The content line is made visible on every bind, even when hmbook is empty.
            groupHolder.contentText.setVisibility(View.VISIBLE);
            groupHolder.contentText.setText(hmbook);

            groupHolder.signCountText.setText(signcount + "人");
            groupHolder.totalText.setText(stdcount + "人");

            groupHolder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // prog_name_en comes from the intent that started this activity and is passed
                    // on unchanged; it is null when that intent lacks it.
                    String progNameEn = HMBookGroupListActivity.this.getIntent().getStringExtra("prog_name_en");


                    Intent intent = new Intent(HMBookGroupListActivity.this, HMBookListActivity.class);
                    intent.putExtra("nowDate", nowDate);
                    // The whole class object travels as a JSON string under "data". teacherPublic
                    // is read at click time, so it reflects the "getText" reply once that has been
                    // handled.
                    intent.putExtra("data", obj.toString());
                    intent.putExtra("clm2_teacher_public", teacherPublic);
                    intent.putExtra("prog_name_en", progNameEn);
                    startActivity(intent);
                }
            });
        }

        class GroupViewHolder extends RecyclerView.ViewHolder {
            AlleTextView titleText, teaNameText, signCountText, totalText, contentText;
            ImageView photoIcon, fileIcon;
            CardView cardView;

            GroupViewHolder(View itemView) {
                super(itemView);

                titleText = itemView.findViewById(R.id.titleText);
                teaNameText = itemView.findViewById(R.id.teanameText);
                signCountText = itemView.findViewById(R.id.signcountText);
                totalText = itemView.findViewById(R.id.totalText);
                cardView = itemView.findViewById(R.id.cardview);
                contentText = itemView.findViewById(R.id.contentText);
                fileIcon = itemView.findViewById(R.id.filePic);
                photoIcon = itemView.findViewById(R.id.photoPic);

            }
        }
    }

    /**
     * Request code 1002 is matched in onActivityResult, which reloads both lists on return.
     */
    public void openSettings() {
        Intent intent = new Intent(this, HMBookSettingActivity.class);
        startActivityForResult(intent, 1002);
    }

    public void openDownloads() {
        Intent intent1 = getIntent();
        String progNameEn = intent1.getStringExtra("prog_name_en");

        Intent intent = new Intent(HMBookGroupListActivity.this, DownloadListActivity.class);
        // The download list receives this activity's prog_name_en under the key "program_name".
        intent.putExtra("program_name", progNameEn);
        startActivity(intent);
    }

    public void openChatStatistic() {
        startActivity(new Intent(this, AppChatManagerStatisticActivity.class));
    }

    /**
     * Reloads only the group list for the new date; loadText sends no date, so it is not
     * refetched.
     */
    @Override
    public void onDateChanged(String date) {
        this.nowDate = date;
        loadGroupList();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads whatever the resultCode is, so leaving settings with back also refreshes the
        // screen.
        if (requestCode == 1002) {
            loadGroupList();
            loadText();
        }
    }

    protected void loadGroupList() {
        JSONObject postData = new JSONObject();
        try {
            // The name "getHomeBook" passed below is the key that onSuccess2 and onFailure switch
            // on. Any exception while building or sending the request is only printed, and the
            // list stays as it was.
            postData.put("method", "getGroupList");
            postData.put("date", nowDate);

            ApiRequest3 request = new ApiRequest3(this);
            request.request("getHomeBook", session.getTargetUrlBase(), "web-clm2/service/oauth_data/hmbook/select", postData, session.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void loadText() {
        // Sends an empty body; the reply's extra object carries the feature flags handled under
        // "getText".
        JSONObject postData = new JSONObject();
        try {
            ApiRequest3 request = new ApiRequest3(this);
            request.request("getText", session.getTargetUrlBase(), "web-clm2/service/oauth_data/text/select", postData, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showChatFragment() {

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // Does nothing until a "getText" reply with chat enabled has created chatFragment. After
        // that, each switch to tab 1 re-attaches it with replace.
        if (chatFragment == null) return;

        transaction.replace(R.id.fragment_app_chat_room, chatFragment);
        transaction.commit();
    }

    @Override
    public void onResult(JSONObject para, String ApiName) {

    }

    @Override
    public void onSuccess2(String ApiName, String returnCode, JSONObject extra, JSONArray para) throws JSONException {
        AppLog.debug(tag, "ApiName = " + ApiName + " returnCode = " + returnCode + " para = " + para + " extra = " + extra);

        switch (ApiName) {
            case "getHomeBook":
                // Flattens the per-group "cls" arrays into one list: para [{cls:[A,B]},{cls:[C]}]
                // gives [A,B,C]. An element without "cls" makes getJSONArray throw.
                JSONArray groupsArr = new JSONArray();
                for (int i = 0; i < para.length(); i++) {
                    JSONObject obj = para.getJSONObject(i);
                    JSONArray arr = obj.getJSONArray("cls");
                    for (int j = 0; j < arr.length(); j++) {
                        JSONObject clsObj = arr.getJSONObject(j);
                        groupsArr.put(clsObj);
                    }
                }
                clsText.setText("全校");
                showGroups(groupsArr);
                break;

            case "getText":
                // Every flag below is read from the object returned by
                // HMBookListActivity.filterByRole rather than from extra directly. optBoolean and
                // optString yield false and an empty string for missing keys.
                JSONObject routedJson = HMBookListActivity.filterByRole(this, extra);
                downloadAreaEnabled = routedJson.optBoolean("clm2_download_area_enable");
                teacherPublic = routedJson.optBoolean("clm2_teacher_public");
                String medenabg = routedJson.optString("medicine_enable_grade");
                // The medicine shortcut shows only when the grade setting is a non-empty string.
                if (medenabg.length() > 0) {
                    medText.setVisibility(View.VISIBLE);
                } else {
                    medText.setVisibility(View.GONE);
                }
                boolean tempGuardian = routedJson.optBoolean("clm2_temp_tea_enable");
                // The temperature shortcut needs both the "clm2_temperature" permission key and
                // the clm2_temp_tea_enable flag; lacking either hides it.
                if (AppGlobals.getInstance().getPermissionMap().containsKey("clm2_temperature")) {
                    if (tempGuardian) {
                        tempText.setVisibility(View.VISIBLE);
                    } else {
                        tempText.setVisibility(View.GONE);
                    }
                } else {
                    tempText.setVisibility(View.GONE);
                }

                boolean appChatEnable = routedJson.optBoolean("clm2_app_chat_enable");
                tabLayout.setVisibility(appChatEnable ? View.VISIBLE : View.GONE);
                // A new chat fragment is created on each "getText" reply with chat enabled, before
                // setupTabs wires up the tabs that attach it.
                if (appChatEnable) {
                    chatFragment = AppChatManagerListFragment.newInstance();
                    setupTabs();
                }
                // Rebuilds the bar now that downloadAreaEnabled is known, so the download button
                // can appear.
                setupNavigation(false);
                break;
        }

    }

    @Override
    public void onResultArray(JSONArray para, String ApiName, JSONObject postData) {
        AppLog.debug(tag, "ApiName = " + ApiName + " para = " + para);
    }

    @Override
    public void onFailure(String apiName, String message, JSONObject extras) {
        AppLog.debug(tag, "ApiName = " + apiName + " returnCode = " + message + " para = " + extras);

        try {
            String m;
            // Keeps the text after the first colon: "E01:Timeout" becomes "Timeout". With no
            // colon, indexOf gives -1 and substring(0) keeps the whole message. A null extras
            // throws here, so only the stack trace is printed and no dialog is shown.
            if (extras.has("message")) {
                m = extras.getString("message");
            } else {
                m = this.getString(R.string.unkoown_error);
            }
            int semicolonPos = m.indexOf(":");
            m = m.substring(semicolonPos + 1);

            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(m)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only a failed "getHomeBook" closes the screen on confirm; a failed
                            // "getText" leaves the flags at their current values.
                            if (apiName.equals("getHomeBook")) {
                                goBack();
                            }
                        }
                    })
                    .show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int KeyCode, KeyEvent event) {
        switch (KeyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Only the first back event closes the screen through goBack and is consumed;
                // repeats from a held key fall through to the default handling.
                if (event.getRepeatCount() == 0) {
                    goBack();
                    return true;
                }
                break;
        }
        return super.onKeyDown(KeyCode, event);
    }
}
