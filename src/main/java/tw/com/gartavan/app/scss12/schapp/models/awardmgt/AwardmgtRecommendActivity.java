/*
 * Lets a teacher choose students from their own class to recommend for the award picked earlier,
 * then submits those picks. Loading happens in a chain: the class statistics list fills
 * classRecords and the list view. Next, the existing applications mark matching students with a
 * local "selected" flag. That flag on each shared JSONObject drives the row checkboxes, the
 * removable name tags, the selected count and the submitted payload. Tapping a row fetches that
 * student's award history and shows it in a dialog. Every request reports back through onSuccess2
 * or onFailure, keyed by the ApiName it was sent with, and handleApiData dispatches on the
 * returnCode.
 */
package tw.com.gartavan.app.scss12.schapp.models.awardmgt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;

import app.api.ApiRequest3;
import app.core.AppLog;
import app.core.AppGlobals;
import app.core2.AccountManager;
import base.BaseActivity;
import app.listener.ApiCallback;
import app.ui.DensityUtil;
import app.ui.ViewStyler;
import user.UserInfo;
import app.codec.ParamCodec;

import java.text.NumberFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * Implements ApiCallback so that each ApiRequest3 created here reports to onSuccess2 or onFailure,
 * which switch on the ApiName string passed to request.
 */
public class AwardmgtRecommendActivity extends BaseActivity implements ApiCallback {

    /**
     * Current account from AccountManager; only its class uuid is read, and it scopes the class
     * list and application queries.
     */
    private UserInfo schoolInfo;
    /**
     * One dialog is shared by all four requests; each request shows it only when it is not already
     * showing, and the callbacks dismiss it.
     */
    private ProgressDialog progressDialog;
    private AppGlobals settings;
    private LayoutInflater inflater;
    /**
     * Pixel sizes read once in setupViews and reused for button and dialog padding.
     */
    private float marginQuarter, marginHalf,margin, marginDouble;
    private ViewStyler viewStyler;
    private final String TAG = "AwardmgtRecommendActivity";

    private FlexboxLayout tagLayout;
    private AlleTextView selectCountText;
    private AlleTextView applyButton;
    private RecyclerView recyclerView;

    //value
    private String classUuid;
    /**
     * Stays empty unless AwardmgtHelper holds a selected award; used to match existing
     * applications and put into every submitted pair.
     */
    private String awardUuid = "";
    /**
     * School year and semester of the selected award, sent with the existing-applications query.
     */
    private String seYearSem = "";
    /**
     * Pixel width given to every selected-name tag so that six tags fit in one row; set by
     * calculateTagWidth.
     */
    private int tagWidth = 0;
    /**
     * Rebuilt by submitRecommend on each tap; holds one {std_uuid, award_uuid} object per selected
     * student.
     */
    private ArrayList selectedList = new ArrayList();
    /**
     * JSONObjects from the class list response; the locally added "selected" boolean on each
     * object is the state the adapter, the tags and the submit all read.
     */
    private ArrayList classRecords = new ArrayList();  //班級學生名單
    /**
     * The tapped student's award records; StdRecordAdapter reads this list directly while the
     * dialog is open.
     */
    private ArrayList stdAwardRecords = new ArrayList(); //學生獲獎紀錄
    /**
     * The row item tapped last, kept so the asynchronous StdAwardRecord response can title the
     * dialog with that student.
     */
    private JSONObject awardRecordExtra = new JSONObject(); //點選學生資料

    /**
     * A new adapter is created each time the class list arrives, so it is null until the first
     * load completes.
     */
    private ClassAwardAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_awardmgt_recommend);
        setupViews();
    }

    /**
     * Order matters here: findViews must run before styleApplyButton and setListeners, which use
     * applyButton. requestClassAwardRecords comes last and starts the loading chain.
     */
    private void setupViews(){
        settings = AppGlobals.getInstance();
        inflater = LayoutInflater.from(this);
        progressDialog = new ProgressDialog(this);

        schoolInfo = AccountManager.getInstance(this).getCurrentUser();
        classUuid = schoolInfo.getClassUuid();

        viewStyler = ViewStyler.with(this);
        marginQuarter = viewStyler.getDimen(R.dimen.margin_quarter);
        marginHalf = viewStyler.getDimen(R.dimen.margin_half);
        margin = viewStyler.getDimen(R.dimen.margin);
        marginDouble = viewStyler.getDimen(R.dimen.margin_double);

        // Without selected info, awardUuid stays empty, so only applications whose award_uuid is
        // also empty would be marked.
        if (AwardmgtHelper.getSelectedInfo() != null) {
            awardUuid = AwardmgtHelper.getSelectedInfo().optString("uuid","");
            seYearSem = AwardmgtHelper.getSelectedInfo().optString("seyearsem","");
        }
        // With six columns, margin_double as total horizontal padding and margin_half gaps: for a
        // 1080 px screen, 64 px padding and 16 px gaps, (1080 - 64 - 16*5) / 6 = 936 / 6 = 156 px
        // per tag.
        calculateTagWidth(6,getResources().getDimensionPixelOffset(R.dimen.margin_double),getResources().getDimensionPixelOffset(R.dimen.margin_half));
        setupNavigationBar();
        findViews();
        styleApplyButton();
        setListeners();
        requestClassAwardRecords();
    }

    /**
     * Builds the header with a white back chevron that finishes the activity, and puts it in the
     * top container.
     */
    private void setupNavigationBar() {
        //顯示頭欄資訊
        NavigationBar navigationBar = NavigationBar.newInstance();

        View.OnClickListener icon_left_On_click = v -> {
            onBackClick(v);
        };
        ImageView icon_left = NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, Color.WHITE, icon_left_On_click);

        navigationBar.setTitle("獎學金管理");
        navigationBar.setLeftView(icon_left);


        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // 如果不存在的話就是用add否則就是替換
        Fragment topFragment = fm.findFragmentById(R.id.modeltopLayout);
        if (topFragment == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
            ft.commit();
        }
    }

    /**
     * Gives the submit button a blue background with two states and fully rounded corners, using
     * the margins loaded in setupViews.
     */
    private void styleApplyButton() {
        viewStyler.reset().backgroundColors("#1c7db9", "#0c5d99").cornerRadius(50)
                .padding(marginHalf, marginHalf, marginDouble, marginDouble)
                .applyTo(applyButton);
    }

    private void findViews(){
        selectCountText = findViewById(R.id.selectCountText);
        applyButton = findViewById(R.id.recommendApplyBtn);
        tagLayout = findViewById(R.id.selectRecommendFlexboxLayout);
        recyclerView = findViewById(R.id.awardRecyclerView);
    }

    private void setListeners(){
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRecommend();
            }
        });
    }

    /**
     * Collects one std_uuid/award_uuid pair for each record flagged selected. For example, two
     * ticked students give
     * {"dm_datas":[{"std_uuid":A,"award_uuid":U},{"std_uuid":B,"award_uuid":U}]}. With none
     * ticked, it shows a toast and sends nothing.
     */
    private void submitRecommend(){
        try {
            // Cleared first so that repeated taps do not send duplicate pairs.
            selectedList.clear();
            for (int i = 0; i < classRecords.size(); i++) {
                JSONObject jsonObject = (JSONObject) classRecords.get(i);
                boolean select = jsonObject.optBoolean("selected",false);
                String stdUuid = jsonObject.optString("uuid","");

                if (select) {
                    JSONObject itemJsobj = new JSONObject();
                        itemJsobj.put("std_uuid", stdUuid);
                        itemJsobj.put("award_uuid", awardUuid);
                        selectedList.add(itemJsobj);

                }

            }
            // Only a non-empty selection reaches the network; the response is handled under the
            // "sendRecommendApply" case in onSuccess2 and onFailure.
            if (selectedList.size() >0) {
                JSONArray jsonArray = new JSONArray(selectedList);

                JSONObject params = new JSONObject();
                params.put("dm_datas", jsonArray);

                AppLog.debug(TAG,"here_test = " +params);
                sendRecommendApply(params);
            }else{
                Toast.makeText(this, "未勾選推薦學生", Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Called from the navigation bar's back chevron.
     */
    private void onBackClick(View view) {
        goBack();
    }

    /**
     * Rebuilds the whole tag row from the selected flags in list order and updates the count text.
     * It is called after a checkbox click, after a tag delete and after existing applications are
     * marked.
     */
    private void refreshSelectedTags() {
        try {
            this.tagLayout.removeAllViews();
            int i = 0;
            int count = 0;
            for (; i < this.classRecords.size(); i++) {
                final JSONObject item = (JSONObject) this.classRecords.get(i);
                boolean selected = item.optBoolean("selected", false);
                if (selected) {
                    View view = this.inflater.inflate(R.layout.item_awardmgt_recommend_tag, this.tagLayout, false);
                    LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout);
                    ImageView delIcon = (ImageView) view.findViewById(R.id.delIcon);
                    TextView nameText = view.findViewById(R.id.nameText);
                    this.viewStyler.reset().backgroundColor("#ffffff").cornerRadius(50).stroke(1, "#cbcbcb")
                            .stroke(1, "#cbcbcb").padding(3, 3, 0, 0).applyTo(layout);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(this.tagWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.margin_half));
                    // count is the index among selected tags, so tags 0, 6, 12 and so on start a
                    // row with no left margin, and the others get a margin_half gap. This matches
                    // the six columns and gaps assumed in calculateTagWidth.
                    if (count % 6 != 0) {
                        params.setMargins((int) getResources().getDimension(R.dimen.margin_half), 0, 0, (int) getResources().getDimension(R.dimen.margin_half));
                    }
                    layout.setLayoutParams(params);
                    nameText.setText(item.getString("name"));
                    // Clears the flag on the same object the adapter binds, so
                    // notifyDataSetChanged unticks that row's checkbox; the tag row is then
                    // rebuilt, which removes this tag.
                    delIcon.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            try {
                                item.put("selected", false);
                                AwardmgtRecommendActivity.this.adapter.notifyDataSetChanged();
                                AwardmgtRecommendActivity.this.refreshSelectedTags();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    FlexboxLayout flexboxLayout = this.tagLayout;
                    // Appending at the current item count keeps tags in the same order as the
                    // class list.
                    flexboxLayout.addView(view, flexboxLayout.getFlexItemCount());
                    count++;
                }
            }
            // Shows how many students are selected, using the number of tags built in the loop.
            this.selectCountText.setText(String.format("已選擇%s位", new Object[]{Integer.valueOf(count)}));
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Splits the screen width, minus the padding and the gaps between columns, evenly across
     * numColumns; integer division drops any remainder pixels.
     */
    private void calculateTagWidth(int numColumns, int padding, int margin) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        this.tagWidth = (displayMetrics.widthPixels - padding - (margin * (numColumns - 1))) / numColumns;
    }

    /**
     * Binds one row per entry of the activity's classRecords, read directly, so any change to that
     * list or its flags needs notifyDataSetChanged.
     */
    class ClassAwardAdapter extends RecyclerView.Adapter {
        Context context;
        private final LayoutInflater inflater;

        public ClassAwardAdapter(Context context2) {
            context = context2;
            inflater = LayoutInflater.from(context2);
        }

        class ClassAwardViewHolder extends RecyclerView.ViewHolder {
            AlleTextView awardCountText;
            AlleTextView awardMoneyText;
            CheckBox classCheckBox;
            LinearLayout layout;
            LinearLayout awardListLayout;
            AlleTextView nameText;
            AlleTextView seatNumText;

            ClassAwardViewHolder(View itemView) {
                super(itemView);
                layout = (LinearLayout) itemView.findViewById(R.id.layout);
                awardListLayout = (LinearLayout) itemView.findViewById(R.id.awardListLayout);
                classCheckBox = (CheckBox) itemView.findViewById(R.id.classCheckBox);
                seatNumText = (AlleTextView) itemView.findViewById(R.id.seatNumText);
                nameText = (AlleTextView) itemView.findViewById(R.id.nameText);
                awardCountText = (AlleTextView) itemView.findViewById(R.id.awardCountText);
                awardMoneyText = (AlleTextView) itemView.findViewById(R.id.awardMoneyText);
            }
        }

        /**
         * Underlines the award count text, which marks it as tappable; it is reapplied on every
         * bind.
         */
        private void applyUnderline(ClassAwardViewHolder viewHolder) {
            viewHolder.awardCountText.getPaint().setUnderlineText(true);
            viewHolder.awardCountText.getPaint().setAntiAlias(true);
            viewHolder.awardCountText.getPaint().setDither(true);
        }

        public int getItemCount() {
            return AwardmgtRecommendActivity.this.classRecords.size();
        }

        /**
         * Fills a row from the student's record and wires its checkbox and row tap. Any exception
         * while binding is caught and printed.
         */
        public void onBindViewHolder(RecyclerView.ViewHolder holder2, int position) {
            ClassAwardViewHolder holder = (ClassAwardViewHolder) holder2;
            applyUnderline(holder);
            final JSONObject item = (JSONObject) AwardmgtRecommendActivity.this.classRecords.get(position);
            try {
                final String uuid = item.optString("uuid");
                String classname = item.optString("classname_display2");
                // Strips leading zeros from the seat number, so "05" becomes "5"; a value made
                // only of zeros becomes empty.
                String no = item.optString("no").trim().replaceAll("^0+", "");
                String name = item.optString("name");
                // The count arrives with a 次 suffix, so "3次" shows as "3"; a missing or empty
                // count shows as "0".
                String count = item.optString("count").replace("次", "");
                if ("".equals(count)) {
                    count = "0";
                }
                String tot = item.optString("tot");
                // The total is parsed as an int and formatted with the default locale's grouping,
                // for example 12000 becomes "12,000" where a comma is the separator.
                int totInt = Integer.parseInt(tot);
                NumberFormat formator = NumberFormat.getNumberInstance();
                String total = formator.format((long) totInt);
                holder.classCheckBox.setText(classname);
                holder.seatNumText.setText(no);
                holder.nameText.setText(name);
                holder.awardCountText.setText(count);
                holder.awardMoneyText.setText(total);
                // Both states are set explicitly because recycled holders keep the checked state
                // of the row they showed before.
                if (item.optBoolean("selected", false)) {
                    holder.classCheckBox.setChecked(true);
                } else {
                    holder.classCheckBox.setChecked(false);
                }
                // An OnClickListener, not a checked-change listener, so the setChecked calls
                // during binding do not write back to the flag; on click, the new checked state is
                // copied into the item and the tags are rebuilt.
                holder.classCheckBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (holder.classCheckBox.isChecked()) {
                                item.put("selected", true);
                            } else {
                                item.put("selected", false);
                            }
                            AwardmgtRecommendActivity.this.refreshSelectedTags();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // A row tap remembers the item for the dialog title and requests the award
                // history; the dialog opens only when the StdAwardRecord response arrives.
                holder.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AwardmgtRecommendActivity.this.awardRecordExtra = item;
                        AwardmgtRecommendActivity.this.requestStdAwardRecord(uuid);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = this.inflater.inflate(R.layout.activity_awardmgt_recommend_award_items, parent, false);
            return new ClassAwardViewHolder(view);
        }
    }

    /**
     * Inflates a shared dialog layout and reveals one section, chosen by event; only
     * "awardsRecord" is handled. The close button dismisses the dialog for any event.
     */
    private void showAwardDialog(final JSONObject extra, String event){
        LayoutInflater inflater = LayoutInflater.from(this);
        View mView = inflater.inflate(R.layout.dialog_awardmgt_main, null);

        final android.app.AlertDialog popupDialog = new android.app.AlertDialog.Builder(this).create();
        popupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Adds 50 dp of spacing above and below the content inside the transparent window.
        popupDialog.setView(mView, 0, DensityUtil.dpToPx(50,this), 0, DensityUtil.dpToPx(50,this));
        popupDialog.show();

        RelativeLayout titleLayout = mView.findViewById(R.id.topTitleLayout);
        AlleTextView titleText = mView.findViewById(R.id.titleText);
        ImageView closeBtn = mView.findViewById(R.id.closeBtn);

        switch (event){
            case "awardsRecord":
                //獲獎紀錄彈窗
                popupDialog.getWindow().setLayout((int)(settings.getScreenWidth()*0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
                NestedScrollView dialogAwardsRecordLayout = mView.findViewById(R.id.dialogAwardsRecordLayout);
                AlleTextView dialogAwardsCountText = mView.findViewById(R.id.dialogAwardsCountText);
                AlleTextView dialogAwardMoneyText = mView.findViewById(R.id.dialogAwardMoneyText);
                LinearLayout dialogRecordListTitleLayout =  mView.findViewById(R.id.dialogRecordListTitleLayout);
                AlleTextView dialogSchoolYearTitleText = mView.findViewById(R.id.dialogSchoolYearTitleText);
                AlleTextView dialogScholarshipNameTitleText = mView.findViewById(R.id.dialogScholarshipNameTitleText);
                AlleTextView dialogAwardMoneyTitleText = mView.findViewById(R.id.dialogAwardMoneyTitleText);
                RecyclerView dialogAwardsRecordRecyclerView = mView.findViewById(R.id.dialogAwardsRecordRecyclerView);
                AlleTextView dialogAwardsRecordCancelBtn = mView.findViewById(R.id.dialogAwardsRecordCancelBtn);

                //顯示 layout
                dialogAwardsRecordLayout.setVisibility(View.VISIBLE);

                String stdName = extra.optString("name");
                String className = extra.optString("classname_display2");
                String no = extra.optString("no").trim().replaceAll("^0+", "");
                // Defaults to "0" when the key is missing; the empty check below covers a value
                // that was only the 次 suffix or blank.
                String getOne = extra.optString("count","0").replace("次","");
                //避免無資料
                if("".equals(getOne)){
                    getOne = "0";
                }

                String totMoney = extra.optString("tot","0");
                //千分號
                int moneyAmount = Integer.parseInt(totMoney);
                NumberFormat formator = NumberFormat.getNumberInstance();
                String totMoneyValue = formator.format(moneyAmount);

                // The title reads class name, seat number followed by 號, the student name, then
                // 獲獎紀錄.
                titleText.setText(className + " " + no + "號" + " " + stdName + " 獲獎紀錄");
                dialogAwardsCountText.setText(getOne);
                dialogAwardMoneyText.setText(totMoneyValue);

                // 背景
                viewStyler.reset().backgroundColors("#adadad", "#8d8d8d").cornerRadius(50)
                        .padding(marginHalf, marginHalf, 0, 0)
                        .applyTo(dialogAwardsRecordCancelBtn);

                //recyclerview
                StdRecordAdapter stdRecordAdapter = new StdRecordAdapter(this);
                dialogAwardsRecordRecyclerView.setLayoutManager(new LinearLayoutManager(this));
                dialogAwardsRecordRecyclerView.setAdapter(stdRecordAdapter);


                //取消按鈕
                dialogAwardsRecordCancelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupDialog.dismiss();

                    }
                });
                break;

        }

        //彈窗關閉
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupDialog.dismiss();
            }
        });


    }

    //-------
    //API
    //-------

    //班級獲獎資料
    private  void  requestClassAwardRecords(){
        // Sends the class uuid as JSON, encoded by ParamCodec into the operator query value. The
        // response comes back as ApiName "getClassAwardRecordList" with returnCode
        // "ClassAwardRecordList", and these strings must match the switch cases.
        if(!progressDialog.isShowing()) {
            progressDialog.setCancelable(false);
            progressDialog.setMessage("資料處理中");
            progressDialog.show();

        }

        JSONObject params = new JSONObject();
        try {
            params.put("selcls", classUuid);

            String url = "web-awardmgt/res/oauth_data/gen/stat/getstats" + "?" + "operator=_b_" + ParamCodec.encode(params.toString());
            ApiRequest3 request = new ApiRequest3(this);
            request.request("getClassAwardRecordList", settings.getTargetUrlBase(), url, new JSONObject(), settings.getAccessToken(), "ClassAwardRecordList", 0);

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    //學生他人推薦名單
    private void requestStdApplyedList(){
        if(!progressDialog.isShowing()) {
            progressDialog.setCancelable(false);
            progressDialog.setMessage("資料處理中");
            progressDialog.show();
        }

        JSONObject params = new JSONObject();
        try {
            params.put("seyearsem", seYearSem);
            params.put("selcls", classUuid);

            String url = "web-awardmgt/res/oauth_data/gen/apply/getapplys" + "?" + "operator=_b_" + ParamCodec.encode(params.toString());
            ApiRequest3 request = new ApiRequest3(this);
            request.request("getStdApplyedList", settings.getTargetUrlBase(), url, new JSONObject(), settings.getAccessToken(), "StdApplyedList", 0);

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    //學生獲獎紀錄
    private void requestStdAwardRecord(String uuid){
        if(!progressDialog.isShowing()) {
            progressDialog.setCancelable(false);
            progressDialog.setMessage("資料處理中");
            progressDialog.show();
        }

        JSONObject params = new JSONObject();
        try {
            params.put("receive", "10");

            String url = "web-awardmgt/res/oauth_data/gen/apply/getstdapplys/std_uuid/" + uuid + "?" + "operator=_b_" + ParamCodec.encode(params.toString());
            ApiRequest3 request = new ApiRequest3(this);
            request.request("getStdAwardRecord", settings.getTargetUrlBase(), url, new JSONObject(), settings.getAccessToken(), "StdAwardRecord", 0);

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    //推薦學生
    private void sendRecommendApply(JSONObject params){
        if(!progressDialog.isShowing()) {
            progressDialog.setCancelable(false);
            progressDialog.setMessage("資料處理中");
            progressDialog.show();
        }
        try {
            ApiRequest3 request3 = new ApiRequest3(this);
            request3.request("sendRecommendApply", settings.getTargetUrlBase(), "web-awardmgt/res/oauth_data/gen/apply/apply_modify/table", params, settings.getAccessToken(), "RecommendApply",2);

        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    //--------
    //資料處理

    private void handleApiData(JSONArray para, String returnCode){
        try {
            switch (returnCode) {
                case "ClassAwardRecordList": //班級獲獎資料
                    //清空再存入資料
                    classRecords.clear();
                    for (int i = 0; i < para.length(); i++) {
                        JSONObject jsonObject = para.getJSONObject(i);
                        classRecords.add(jsonObject);
                    }

                    // The adapter and layout manager are attached only once data exists, and the
                    // existing-applications query follows.
                    adapter = new ClassAwardAdapter(this);
                    recyclerView.setLayoutManager(new LinearLayoutManager(this));
                    recyclerView.setAdapter(adapter);

                    requestStdApplyedList();
                    break;
                case "StdApplyedList":
                    // Each application is compared with every student. Only applications for this
                    // awardUuid set a student's flag, and flags are never cleared here, so
                    // existing selections accumulate.
                    for (int i = 0; i < para.length(); i++) {
                        JSONObject jsonObject = para.getJSONObject(i);
                        String applyAwardUuid = jsonObject.optString("award_uuid");
                        String applyStdUuid = jsonObject.optString("std_uuid");

                        for(int x = 0; x < classRecords.size(); x++){
                            JSONObject applyJsonObject = (JSONObject) classRecords.get(x);
                            String toUuid = applyJsonObject.optString("uuid");

                            if(awardUuid.equals(applyAwardUuid) && toUuid.equals(applyStdUuid) ){
                                applyJsonObject.put("selected",true);
                            }
                        }
                    }

                    // Refreshes both the checkboxes and the tag row after the flags change.
                    adapter.notifyDataSetChanged();
                    refreshSelectedTags();
                    break;
                case "StdAwardRecord":
                    //清空再存入資料
                    stdAwardRecords.clear();
                    for (int i = 0; i < para.length(); i++) {
                        JSONObject jsonObject = para.getJSONObject(i);
                        stdAwardRecords.add(jsonObject);
                    }

                    // Opens the dialog for the student stored in awardRecordExtra when that row
                    // was tapped.
                    showAwardDialog(awardRecordExtra, "awardsRecord");
                    break;
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    //獲獎記錄
    class StdRecordAdapter extends RecyclerView.Adapter {

        Context context;
        private final LayoutInflater inflater;

        public StdRecordAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.activity_awardmgt_main_award_record_items, parent, false);
            return new StdRecordViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            StdRecordViewHolder viewHolder = (StdRecordViewHolder) holder;
            JSONObject item = (JSONObject) stdAwardRecords.get(position);

            String schoolyear = item.optString("seyearsem_display2", "");
            String name = item.optString("name_display", "");
            String cash = item.optString("cash", "0");

            //千分號
            int moneyAmount = Integer.parseInt(cash);
            NumberFormat formator = NumberFormat.getNumberInstance();
            String totMoneyValue = formator.format(moneyAmount);

            viewHolder.schoolYearText.setText(schoolyear);
            viewHolder.scholarshipNameText.setText(name);
            viewHolder.dialogAwardMoneyText.setText(totMoneyValue);

        }

        @Override
        public int getItemCount() {
            return stdAwardRecords.size();
        }

        /**
         * The row layout holds two variants; this holder hides the list variant and shows the
         * dialog variant.
         */
        class StdRecordViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout, awardRecordListLayout, dialogAwardRecordListLayout;
            AlleTextView schoolYearText, scholarshipNameText, dialogAwardMoneyText;

            StdRecordViewHolder(View itemView) {
                super(itemView);

                this.layout = (LinearLayout) itemView.findViewById(R.id.layout);
                this.awardRecordListLayout = (LinearLayout) itemView.findViewById(R.id.awardRecordListLayout);
                awardRecordListLayout.setVisibility(View.GONE);
                this.dialogAwardRecordListLayout = (LinearLayout) itemView.findViewById(R.id.dialogAwardRecordListLayout);
                dialogAwardRecordListLayout.setVisibility(View.VISIBLE);
                this.schoolYearText = (AlleTextView) itemView.findViewById(R.id.schoolYearText);
                this.scholarshipNameText = (AlleTextView) itemView.findViewById(R.id.scholarshipNameText);
                this.dialogAwardMoneyText = (AlleTextView) itemView.findViewById(R.id.dialogAwardMoneyText);

            }
        }
    }

    /**
     * Closes the activity; used by the back chevron.
     */
    public void goBack() {
        finish();
    }

    @Override
    public void onSuccess2(String ApiName, String returnCode, JSONObject extra, JSONArray para) {
        AppLog.debug(TAG, "ApiName = " + ApiName + " returnCode = " + returnCode + " para = " + para + " extra = " + extra);
        switch (ApiName) {
            case "getClassAwardRecordList":
            case "getStdApplyedList":
            case "getStdAwardRecord":
                if (progressDialog.isShowing()) progressDialog.dismiss();
                handleApiData(para, returnCode);
                break;
            case "sendRecommendApply":
                if (progressDialog.isShowing()) progressDialog.dismiss();
                Toast.makeText(this, "推薦成功", Toast.LENGTH_SHORT).show();
                finish();
                break;
        }
    }


    @Override
    public void onFailure(String ApiName, String returnCode, JSONObject extra) {
        AppLog.debug(TAG, "ApiName = " + ApiName + " returnCode = " + returnCode + " para = " + extra);
        if(progressDialog.isShowing()) progressDialog.dismiss();
        switch (ApiName) {
            case "sendRecommendApply":
                Toast.makeText(this, "推薦失敗：" + extra, Toast.LENGTH_SHORT).show();
                break;

        }
    }
}
