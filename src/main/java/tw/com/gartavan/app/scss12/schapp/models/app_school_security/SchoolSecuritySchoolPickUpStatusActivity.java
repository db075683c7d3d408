/*
 * Shows a pickup status dashboard for a set of classes, with three count cards above a list of
 * pickup records fetched from a web API. On create it reads the class ids and names from the
 * launching intent, binds and styles the views, and builds the RecyclerAdapter. Each onResume
 * posts a pickup request. The success callback routes it by request name to applyPickupData, which
 * fills the cards and hands the records to the adapter, whose binder draws each row. The cards
 * open a class list screen with the same class selection, and each row opens a detail screen with
 * its record JSON.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_school_security;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core2.AccountManager;
import app.api.ApiRequest3;
import app.core.AppGlobals;
import app.core.AppLog;
import app.date.DateTools;
import app.listener.ApiCallback;
import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;

import base.BaseActivity;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import user.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class SchoolSecuritySchoolPickUpStatusActivity extends BaseActivity implements ApiCallback {

    /**
     * Keeps only the text after the last dot of the class name, giving the simple class name used
     * as the debug log tag.
     */
    private final String logTag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private float marginHalf, margin, marginPlusHalf, marginDouble;

    private AppGlobals session;
    private ProgressDialog loadingDialog;
    private ViewStyler sizeHelper;


    private LinearLayout totalStudentBtn, pickedUpStudentBtn, unpickedStudentBtn;


    private AlleTextView totalStudentText, pickedUpStudentText, unpickedStudentText;

    private RecyclerView parentArriveList ;
    private RecyclerAdapter adapter;



    private UserInfo account;
    private String accountId = "";


    private String classIds = "";
    private String classNames = "";
    /**
     * Maps each class id to its display name so that list rows, which carry only a class id, can
     * show the class name.
     */
    private HashMap classIdToName = new HashMap();

    /**
     * Holds the first element of the last successful response, which carries both the counts and
     * the nested record array.
     */
    private JSONObject pickupSummary = new JSONObject();
    /**
     * Reused across responses: applyPickupData clears and refills this same list before passing it
     * to the adapter.
     */
    private List pickupList = new ArrayList();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NavigationBar.getInstance().setupBar(this);
        setContentView(R.layout.activity_school_security_school_pick_up_status);

        setupViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getPickStatus();
    }


    private void setupViews() {
        // init
        session = AppGlobals.getInstance();
        account = AccountManager.getInstance(this).getCurrentUser();
        accountId = account.getId();


        // loadingDialog
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setCancelable(false);
        loadingDialog.setMessage(getString(R.string.loading));

        sizeHelper = ViewStyler.with(this);


        marginHalf = sizeHelper.getDimen(R.dimen.margin_half);
        margin = sizeHelper.getDimen(R.dimen.margin);
        marginPlusHalf = sizeHelper.getDimen(R.dimen.margin_plus_half);
        marginDouble = sizeHelper.getDimen(R.dimen.margin_double);


        // Order matters: the intent extras must be read before setupRecyclerView shows the class
        // names, and views must be bound before they are styled or given click listeners. The
        // adapter must also exist before onResume's request can return data.
        readIntentExtras();
        bindViews();
        styleStatusCards();
        setupCardClicks();
        setupNavigationBar();
        setupRecyclerView();
    }

    private void bindViews() {
        // top widget
        classNameView = findViewById(R.id.classNameText);



        totalStudentBtn = findViewById(R.id.totalStudentNumberBtn);
        totalStudentText = findViewById(R.id.totalStudentNumberText);

        pickedUpStudentBtn = findViewById(R.id.pickedUpStudentNumberBtn);
        pickedUpStudentText = findViewById(R.id.pickedUpStudentNumberText);

        unpickedStudentBtn = findViewById(R.id.unpickUpStudentNumberBtn);
        unpickedStudentText = findViewById(R.id.unpickUpStudentNumberText);

        parentArriveList = findViewById(R.id.parentArriveRecyclerView);
    }

    /**
     * Each card gets the same white fill with a grey pressed state and an 8-pixel corner, but its
     * own stroke colour. reset() clears the previous card's settings so that one stroke colour
     * doesn't carry over to the next card.
     */
    private void styleStatusCards() {
        sizeHelper
                .reset()
                .backgroundColors("#FFFFFF", "#E8E8E8")
                .cornerRadius(8.0f)
                .stroke(2.0f, "#D94560")
                .pressedStroke(2.0f, "#D94560")
                .applyTo(totalStudentBtn);
        sizeHelper
                .reset()
                .backgroundColors("#FFFFFF", "#E8E8E8")
                .cornerRadius(8.0f)
                .stroke(2.0f, "#5D9E72")
                .pressedStroke(2.0f, "#5D9E72")
                .applyTo(pickedUpStudentBtn);
        sizeHelper
                .reset()
                .backgroundColors("#FFFFFF", "#E8E8E8")
                .cornerRadius(8.0f)
                .stroke(2.0f, "#FF9130")
                .pressedStroke(2.0f, "#FF9130")
                .applyTo(unpickedStudentBtn);
    }

    /**
     * The three cards launch the same list screen and differ only in the mode extra ("total",
     * "picked_up", "unpick_up"). The class ids and names received by this screen are passed on
     * unchanged.
     */
    private void setupCardClicks() {
        totalStudentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent goGoodJumpListIntent = new Intent(SchoolSecuritySchoolPickUpStatusActivity.this , SchoolSecurityClassPickUpStatusListActivity.class);
                goGoodJumpListIntent.putExtra("mode","total");
                goGoodJumpListIntent.putExtra("classids", classIds);
                goGoodJumpListIntent.putExtra("classnames", classNames);
                startActivity(goGoodJumpListIntent);
            }
        });
        pickedUpStudentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent goGoodJumpListIntent = new Intent(SchoolSecuritySchoolPickUpStatusActivity.this , SchoolSecurityClassPickUpStatusListActivity.class);
                goGoodJumpListIntent.putExtra("mode","picked_up");
                goGoodJumpListIntent.putExtra("classids", classIds);
                goGoodJumpListIntent.putExtra("classnames", classNames);
                startActivity(goGoodJumpListIntent);
            }
        });
        unpickedStudentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent goGoodJumpListIntent = new Intent(SchoolSecuritySchoolPickUpStatusActivity.this , SchoolSecurityClassPickUpStatusListActivity.class);
                goGoodJumpListIntent.putExtra("mode","unpick_up");
                goGoodJumpListIntent.putExtra("classids", classIds);
                goGoodJumpListIntent.putExtra("classnames", classNames);
                startActivity(goGoodJumpListIntent);
            }
        });
    }

    private void setupNavigationBar() {
        // The back button just finishes this activity; the title is a fixed string.
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null,
                null, -1, view -> onBackClicked(view)));
        navigationBar.setTitle("幼兒園安防系統");

        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // A navigation fragment may already sit in the container, for example after recreation, so
        // it is replaced rather than added a second time. commitAllowingStateLoss lets the commit
        // go through even after the state has been saved.
        Fragment fragment = fragmentManager.findFragmentById(R.id.modeltopLayout);

        if (null == fragment) {
            fragmentTransaction.add(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }
    private void onBackClicked(View v) {
        closeActivity();
    }

    /**
     * Binds one pickup record to a recycled row. Because rows are reused, every call first resets
     * the background, typeface and colour before any highlight is applied, or a row would keep the
     * styling of an earlier record.
     */
    private void bindParentArriveItem(ItemHolder holder, JSONObject data , int index) {
        LinearLayout parentArriveLayout = (LinearLayout) holder.getView(R.id.parentArriveLayout);
        AlleTextView classNameText = (AlleTextView) holder.getView(R.id.classNameText);
        AlleTextView parentNameText = (AlleTextView) holder.getView(R.id.parentNameText);
        AlleTextView arriveTimeText = (AlleTextView) holder.getView(R.id.arriveTimeText);


        // Today's time in format style "42", compared below with each record's time in the same
        // style.
        String todayStr = DateTools.formatByStyle(DateTools.currentTimestamp(14), true, "42");


        String className2 = "";
        String status = data.optString("status");
        String classId = data.optString("classid");
        String stdName = data.optString("std_name");
        String parPos = data.optString("par_pos");
        String arriveTimeStrGet = data.optString("gen_time");
        String pickupTimeStrGet = data.optString("pass_time");
        String takeTimeStrGet = data.optString("con_time");


        // Ids missing from the map leave the class name empty, which hides the class label below.
        if(classIdToName.containsKey(classId) == true) {
            className2 = (String) classIdToName.get(classId);
        }


        // The displayed time comes from a different field for each status: gen_time for "1",
        // pass_time for "2", and con_time for "4" or "5". Any other status leaves the time empty.
        String arriveTimeStr = "";
        if("1".equals(status)) {
            arriveTimeStr = arriveTimeStrGet;
        } else if("2".equals(status)) {
            arriveTimeStr = pickupTimeStrGet;
        } else if("4".equals(status)) {
            arriveTimeStr = takeTimeStrGet;
        } else if("5".equals(status)) {
            arriveTimeStr = takeTimeStrGet;
        }

        // showTime is the text shown on the row. showTimeSimple is the style "42" form, used only
        // for the age check below.
        String showTime = DateTools.formatByStyle(arriveTimeStr,true, "4");
        String showTimeSimple = DateTools.formatByStyle(arriveTimeStr,true, "42");

        if(!StringUtil.isBlank(className2)) {
            classNameText.setVisibility(View.VISIBLE);
        } else {
            classNameText.setVisibility(View.GONE);
        }

        classNameText.setText(className2);
        parentNameText.setText(stdName + parPos);
        arriveTimeText.setText(showTime + "到達");

        // Baseline style for every row: transparent background, normal weight and dark grey text.
        parentArriveLayout.setBackgroundColor(Color.TRANSPARENT);

        classNameText.setTypeface(classNameText.getTypeface(),Typeface.NORMAL);
        parentNameText.setTypeface(parentNameText.getTypeface(),Typeface.NORMAL);
        arriveTimeText.setTypeface(arriveTimeText.getTypeface(),Typeface.NORMAL);

        classNameText.setTextColor(Color.parseColor("#313131"));
        parentNameText.setTextColor(Color.parseColor("#313131"));
        arriveTimeText.setTextColor(Color.parseColor("#313131"));

        // The first row always gets a yellow fill and bold text. Every other row with a time is
        // greyed when today's style "42" value minus its own, both parsed as integers, is at least
        // 5. For example, values 20 and 14 differ by 6, so that row is greyed. A row with a blank
        // time keeps the baseline style.
        if(index == 0) {
            parentArriveLayout.setBackgroundColor(Color.parseColor("#FFD561"));
            classNameText.setTypeface(classNameText.getTypeface(),Typeface.BOLD);
            parentNameText.setTypeface(parentNameText.getTypeface(),Typeface.BOLD);
            arriveTimeText.setTypeface(arriveTimeText.getTypeface(),Typeface.BOLD);
        }
        else if(!StringUtil.isBlank(showTimeSimple) && (Integer.parseInt(todayStr) - Integer.parseInt(showTimeSimple)) >= 5) {

            classNameText.setTextColor(Color.parseColor("#969696"));
            parentNameText.setTextColor(Color.parseColor("#969696"));
            arriveTimeText.setTextColor(Color.parseColor("#969696"));
        }

        // The listener captures this row's record and passes it whole, as a JSON string, to the
        // detail screen.
        parentArriveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent goSortPickUpDetailIntent = new Intent(SchoolSecuritySchoolPickUpStatusActivity.this, SchoolSecurityPickUpRecordDetailActivity.class);
                goSortPickUpDetailIntent.putExtra("recordData", data.toString());
                startActivity(goSortPickUpDetailIntent);
            }
        });
    }

    /**
     * 撿出狀態
     */
    private void getPickStatus() {
        try {
            JSONObject postData = new JSONObject();

            postData.put("classids", classIds);
            postData.put("date",DateTools.currentTimestamp(8));

            // The request name "getClassPickUpData" is what onSuccess2 switches on to route the
            // response. The body sends the comma-joined class ids and the date from
            // currentTimestamp(8). Any exception while building the body is only printed, so no
            // request is sent and the screen keeps its last data.
            new ApiRequest3(this).request("getClassPickUpData", session.getTargetUrlBase(), "web-pickup/res/pickup_v2/get_cls_pickup", postData, session.getAccessToken(), 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void applyPickupData(JSONArray returnList) {
        // The list is cleared first, so an empty response empties the list but leaves the card
        // counts as they were.
        pickupList.clear();

        JSONObject temp;


        if(returnList.length() > 0) {
            pickupSummary = returnList.optJSONObject(0);

            int countLeave = pickupSummary.optInt("count_leave");
            int countPickup = pickupSummary.optInt("count_pickup");
            int total = pickupSummary.optInt("total");
            int countWaiting = pickupSummary.optInt("count_waiting");


            totalStudentText.setText(String.valueOf(total));
            // The picked-up card adds count_pickup and count_leave together. With 3 picked up and
            // 2 left, it shows 5. Missing count keys read as 0 through optInt.
            pickedUpStudentText.setText(String.valueOf(countPickup + countLeave));
            unpickedStudentText.setText(String.valueOf(countWaiting));


            JSONArray pickUpList;

            // A summary without a pickup_list key is treated as an empty array, so the loop below
            // adds nothing.
            if(!pickupSummary.has("pickup_list")) {
                pickUpList = new JSONArray();
            } else {
                pickUpList = pickupSummary.optJSONArray("pickup_list");
            }


            for(int i = 0; i < pickUpList.length(); i++) {
                temp = pickUpList.optJSONObject(i);



                pickupList.add(temp);
            }
        }

        // Called even when the response is empty, so the adapter always shows the current,
        // possibly empty, list.
        adapter.setData(pickupList);
    }

    private void closeActivity() {
        this.finish();
    }

    private void setupRecyclerView() {
        classNameView.setText(classNames);

        // The row binder receives the holder, the record and its position; the position decides
        // the first-row highlight.
        adapter = new RecyclerAdapter(this, R.layout.models_school_security_parent_arrive_item, (h, t, i) -> bindParentArriveItem(h, t, i));
        parentArriveList.setLayoutManager(new LinearLayoutManager(this));
        parentArriveList.setAdapter(adapter);
    }

    private AlleTextView classNameView;
    private void readIntentExtras() {
        // data from previous page
        classIds = getIntent().getStringExtra("classids");
        classNames = getIntent().getStringExtra("classnames");


        classIdToName.clear();
        // Ids are split on commas and names on slashes, and are paired by position. The first id
        // gets the first name, and so on, so the two strings must list classes in the same order.
        String[] classIdsArray = classIds.split(",");
        String[] classNamesArray = classNames.split("/");


        for(int i = 0; i < classIdsArray.length; i++) {
            classIdToName.put(classIdsArray[i], classNamesArray[i]);
        }
    }

    //Api callback

    @Override
    public void onSuccess2(String apiName, String returnCode, JSONObject response, JSONArray returnList) {
        AppLog.debug(logTag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + returnList + " extra = " + response);

        // The dialog is dismissed only if it is showing. Both callbacks do this before handling
        // the result.
        if (loadingDialog.isShowing())
            loadingDialog.dismiss();


        // Only the pickup request is handled here; any other request name is logged and ignored.
        switch (apiName) {
            case "getClassPickUpData":
                applyPickupData(returnList);
                break;
        }

    }

    @Override
    public void onFailure(String apiName, String returnCode, JSONObject returnObj) {
        AppLog.debug(logTag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + returnObj);
        try {
            if (loadingDialog.isShowing())
                loadingDialog.dismiss();

            // Falls back to a generic error string when the failure object has no message.
            String message = returnObj.has("message")
                    ? returnObj.getString("message")
                    : getString(R.string.unkoown_error);

            // Keeps only the text after the first colon. For "E01: Timeout" this gives " Timeout".
            // With no colon, indexOf returns -1, so the start is 0 and the whole message is kept.
            message = message.substring(message.indexOf(":") + 1);

            StyledDialogBuilder.with(this)
                    .setTitle(getString(R.string.error))
                    .setMessageText(message)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
