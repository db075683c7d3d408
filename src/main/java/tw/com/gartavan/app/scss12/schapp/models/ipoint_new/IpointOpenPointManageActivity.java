/*
 * Screen for batch giving and revoking OpenPoint points across activities. onCreate sets the
 * layout and calls initData, which wires views and the list adapter and then requests the activity
 * list. onResume requests the point sums. Both responses come back through onSuccess2, keyed by
 * API name: they fill activityItems and openPointSumMap, which the adapter and sortList both read.
 * Row checkboxes, the select-all box and both dialogs share selectedActivityItems. A successful
 * give or revoke triggers a fresh point-sum request, so the totals and per-row numbers redraw.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiRequest3;
import base.BaseActivity;
import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.AccountManager;
import app.date.DateTools;
import app.listener.ApiCallback;
import app.ui.ViewStyler;

import tw.com.gartavan.app.scss12.yunlinschapp.R;

import user.UserInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Activity for managing Open Points allocation and recovery.
 * Users can distribute Open Points to activities and revoke points from activities.
 */
public class IpointOpenPointManageActivity extends IpointBaseActivity implements ApiCallback  {

    /**
     * Keeps only the simple class name for log lines, e.g. "a.b.IpointOpenPointManageActivity"
     * becomes "IpointOpenPointManageActivity"; with no dot, lastIndexOf gives -1 and the whole
     * name is kept.
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    private AppGlobals appGlobals;
    private UserInfo userInfo;
    /**
     * Shared loading indicator: each request method shows it, and both onSuccess2 and onFailure
     * dismiss it. The main click listener ignores every tap while it is showing.
     */
    private ProgressDialog progressDialog;
    private ViewStyler viewStyler;

    // Spacing values
    private float mg_quarter;
    /**
     * Read once in initData from dimension resources and reused as padding and corner radii for
     * both dialogs, the header buttons and the summary boxes.
     */
    private float mg_half;
    private float mg_default;
    private float mg_addHalf;
    private float mg_double;

    /**
     * Summary views filled by setPointData from the getOpenPointList response;
     * tvNoticeNoneOpenpoint is toggled in onSuccess2 by whether the total is zero.
     */
    private LinearLayout linearNotRation;
    private AlleTextView tvNotRationPoint;
    private LinearLayout linearRation;
    private AlleTextView tvRationPoint;
    private AlleTextView tvUnexchangePoint;
    private AlleTextView tvExchangePoint;
    private AlleTextView tvNoticeNoneOpenpoint;

    private AlleTextView btnRetrieve;
    private AlleTextView btnSend;
    private AlleTextView btnRecord;
    private CheckBox checkBoxAll;
    private LinearLayout linearOrderby1;
    private AlleTextView tvOrderby1Pic;
    private LinearLayout linearOrderby2;
    private AlleTextView tvOrderby2Pic;
    private RecyclerView recyclerView;

    private OpenPointAdapter adapter;
    /**
     * Direction flags for the two sortable columns. They are written inside sortList's comparator
     * and read by the click handler to pick the next order code. Their start values mean the first
     * tap on column 1 uses code 1 (ascending) and the first tap on column 2 uses code 4
     * (descending).
     */
    private boolean orderby1Asc = false;
    private boolean orderby2Asc = true;

    /** List of activities selected for point distribution/recovery */
    private List selectedActivityItems = new ArrayList();

    /** List of available activities */
    private List activityItems = new ArrayList();

    /** Map of activity UUID to OpenPoint summary data */
    private Map openPointSumMap = new HashMap();

    /**
     * Gets the Intent that started this Activity.
     */
    private void receiveIntent() {
        getIntent();
    }

    /**
     * Initializes data and styles.
     */
    private void initData() {
        // Globals, the current user and the loading dialog must exist before any request method
        // runs, because each of them reads userInfo, appGlobals and progressDialog.
        appGlobals = AppGlobals.getInstance();
        userInfo = AccountManager.getInstance(IpointOpenPointManageActivity.this).getCurrentUser();
        progressDialog = new ProgressDialog(this);

        // One styler instance is reused for every view; each styling chain starts with reset() so
        // settings from the previous view do not carry over.
        viewStyler = ViewStyler.with(this);
        mg_quarter = viewStyler.getDimen(R.dimen.margin_quarter);
        mg_half = viewStyler.getDimen(R.dimen.margin_half);
        mg_default = viewStyler.getDimen(R.dimen.margin);
        mg_addHalf = viewStyler.getDimen(R.dimen.margin_plus_half);
        mg_double = viewStyler.getDimen(R.dimen.margin_double);

        // Order matters: findViews must run before setButtonStyle, initEvent and initList, which
        // all use the found views. initList must run before requestGetActivity, whose response
        // calls adapter.setItems.
        receiveIntent();
        findViews();
        setButtonStyle();
        initEvent();
        initList();

        // Only the activity list is fetched here; point sums come from requestOpenPointList in
        // onResume. Until a sum entry exists for an activity's uuid, its row shows 0 for both
        // point columns.
        requestGetActivity();
    }

    /**
     * Displays the dialog for distributing Open Points to selected activities.
     */
    private void sendOpenPointDialog() {
        // The dialog is built and styled before the selection check. With nothing selected, a
        // toast is shown and the method returns, so the built dialog is never shown.
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_ipoint_public_style, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(view);
        // Final so the close, cancel and confirm listeners below can dismiss the same dialog
        // instance.
        final AlertDialog alertDialog = builder.create();

        final LinearLayout dialog_layout = (LinearLayout) view.findViewById(R.id.dialog_layout);
        RelativeLayout title_layout = (RelativeLayout) view.findViewById(R.id.title_layout);
        ImageView image_title = (ImageView) view.findViewById(R.id.title_pic);
        TextView tv_title = (AlleTextView) view.findViewById(R.id.tv_title);
        ImageView btnClose = (ImageView) view.findViewById(R.id.closeBtn);
        LinearLayout contentLayout = (LinearLayout) view.findViewById(R.id.content_layout);
        AlleTextView btnCancel = (AlleTextView) view.findViewById(R.id.cancelBtn);
        AlleTextView btnConfirm = (AlleTextView) view.findViewById(R.id.confirmBtn);

        // The point-entry content is inflated separately and placed into the shell's
        // content_layout. retrieveOpenPoint reuses the same content layout and also turns on its
        // zero checkbox and reason parts.
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_item_ipoint_point_mgt, null);
        final View layout_count = (LinearLayout) contentView.findViewById(R.id.layout_count);
        final TextView tv_choice_count = (AlleTextView) contentView.findViewById(R.id.tv_choice_count);
        final ImageView showBtn = (ImageView) contentView.findViewById(R.id.showBtn);
        final AlleTextView namesText = (AlleTextView) contentView.findViewById(R.id.namesText);
        final View btnLess = (AlleTextView) contentView.findViewById(R.id.less_btn);
        final View btnPlus = (AlleTextView) contentView.findViewById(R.id.plus_btn);
        final EditText edit_point = (EditText) contentView.findViewById(R.id.edit_point);
        contentLayout.addView(contentView);

        viewStyler.reset().backgroundColor("#ffffff").cornerRadius(10).applyTo(dialog_layout);                                             // 背景白色 圖角10
        viewStyler.reset().backgroundColor("#05b2ab").cornerRadii(10, 10, 0, 0).padding(mg_addHalf, mg_addHalf, mg_addHalf, mg_addHalf).applyTo(title_layout);    // 上方背景綠色 圖角10
        viewStyler.reset().backgroundColors("#cecece", "#aeaeae").cornerRadius(20).padding(mg_default, mg_default, 0, 0).applyTo(btnCancel);      // 按鈕灰色 圖角20
        viewStyler.reset().backgroundColors("#05b2ab", "#05928b").cornerRadius(20).padding(mg_default, mg_default, 0, 0).applyTo(btnConfirm);      // 按鈕綠色 圖角20

        viewStyler.reset().backgroundColors("#05b2ab", "#05928b").cornerRadius(mg_half).padding(mg_half, mg_half, mg_half, mg_half).applyTo(new View[]{btnLess, btnPlus});            // 加減按鈕綠色
        // The input box gets the same grey border in its normal and pressed states, so it does not
        // change look on touch.
        viewStyler.reset().cornerRadius(mg_half).stroke(1, "#9da0a0").pressedStroke(1, "#9da0a0").padding(mg_default, mg_default, mg_half, mg_half).applyTo(edit_point);

        // Guards against an empty selection; both this dialog and the revoke dialog require at
        // least one chosen activity.
        if (selectedActivityItems.size() == 0) {
            Toast.makeText(IpointOpenPointManageActivity.this, "請選擇活動", Toast.LENGTH_SHORT).show();
            return;
        } else {
            // Shows the selection count, e.g. three selected activities give "已選擇3個活動".
            tv_choice_count.setText(String.format("已選擇%d個活動", selectedActivityItems.size()));

            String names = "";
            // Each name is appended after a comma and the leading comma is then stripped: names
            // "A" and "B" build ",A,B", which becomes "A,B". An activity with no name still adds
            // an empty slot.
            for (int index = 0; index < selectedActivityItems.size(); index++) {
                JSONObject jsonObject = (JSONObject) selectedActivityItems.get(index);
                String activityName = jsonObject.optString("activity_name");
                names = names.concat(",").concat(activityName);
            }
            if (names.startsWith(",")) {
                names = names.substring(1);
            }
            namesText.setText(names);
        }

        // The count row is shown and the title icon hidden; the point field starts at "0".
        layout_count.setVisibility(View.VISIBLE);
        image_title.setVisibility(View.GONE);
        tv_title.setText("批次給點");
        btnCancel.setText("取消");
        btnConfirm.setText("確定");
        edit_point.setText("0");

        // The eye button toggles the list of selected names between visible and gone and swaps the
        // icon to match.
        showBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (namesText.getVisibility() == View.VISIBLE) {
                    showBtn.setImageResource(R.drawable.icon_eye_w2);
                    namesText.setVisibility(View.GONE);
                } else {
                    showBtn.setImageResource(R.drawable.icon_eye_w3);
                    namesText.setVisibility(View.VISIBLE);
                }
            }
        });

        btnLess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the field is empty, not a number or beyond int range, parseInt throws and the
                // tap changes nothing.
                int number = 0;
                try {
                    number = Integer.parseInt(edit_point.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                // Decrements only above 1, so the buttons never take the value below 1: 2 becomes
                // 1, while 1 and the starting 0 stay as they are.
                if (number > 1) {
                    edit_point.setText(String.valueOf(number - 1));
                }
            }
        });

        btnPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int number = 0;
                try {
                    number = Integer.parseInt(edit_point.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                // Increments only below 99999999, so the plus button stops there: 99999998 becomes
                // 99999999, then further taps do nothing. Typed values are not bound by this
                // limit.
                if (number < 99999999) {
                    edit_point.setText(String.valueOf(number + 1));
                }
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A value that fails to parse returns before the dismiss call, so the dialog stays
                // open for correction. Any integer that does parse, including 0, is passed on
                // unchanged.
                int point = 0;
                try {
                    point = Integer.parseInt(edit_point.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                try {
                    // Builds one object per selected activity, e.g. two selections with uuids u1
                    // and u2 give [{"activity_uuid":"u1"},{"activity_uuid":"u2"}].
                    JSONArray activityUuidArray = new JSONArray();
                    for (JSONObject jsonObject : (List<JSONObject>) selectedActivityItems) {
                        JSONObject obj = new JSONObject();
                        obj.put("activity_uuid", jsonObject.optString("uuid"));
                        activityUuidArray.put(obj);
                    }

                    // An empty array is passed as null, which makes requestNewOpenPoint leave out
                    // the act_array key entirely.
                    requestNewOpenPoint(point, activityUuidArray.length() > 0 ? activityUuidArray : null);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Reached whether or not building the request threw, so a JSON error still closes
                // the dialog; the error only shows in the stack trace.
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
        // A transparent window background lets the rounded white dialog_layout define the visible
        // shape instead of the default dialog frame.
        alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // The width is 85% of the value from getScreenWidth(), so 1000 gives 850. The height
        // follows the content.
        alertDialog.getWindow().setLayout((int)(AppGlobals.getInstance().getScreenWidth() * 0.85), ViewGroup.LayoutParams.WRAP_CONTENT);
    }


    /**
     * Displays the dialog for recovering Open Points from selected activities.
     */
    private void retrieveOpenPoint() {
        // Same shell and content layout as the give dialog. This one also turns on the zero
        // checkbox, its hint, and a reason field, and sends a revoke request instead.
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_ipoint_public_style, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(view);
        final AlertDialog alertDialog = builder.create();

        LinearLayout dialog_layout = (LinearLayout) view.findViewById(R.id.dialog_layout);
        RelativeLayout title_layout = (RelativeLayout) view.findViewById(R.id.title_layout);
        ImageView image_title = (ImageView) view.findViewById(R.id.title_pic);
        TextView tv_title = (AlleTextView) view.findViewById(R.id.tv_title);
        ImageView btnClose = (ImageView) view.findViewById(R.id.closeBtn);
        LinearLayout contentLayout = (LinearLayout) view.findViewById(R.id.content_layout);
        AlleTextView btnCancel = (AlleTextView) view.findViewById(R.id.cancelBtn);
        AlleTextView btnConfirm = (AlleTextView) view.findViewById(R.id.confirmBtn);

        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_item_ipoint_point_mgt, null);
        final View layout_count = (LinearLayout) contentView.findViewById(R.id.layout_count);
        final TextView tv_choice_count = (AlleTextView) contentView.findViewById(R.id.tv_choice_count);
        final ImageView showBtn = (ImageView) contentView.findViewById(R.id.showBtn);
        final AlleTextView namesText = (AlleTextView) contentView.findViewById(R.id.namesText);
        final View btnLess = (AlleTextView) contentView.findViewById(R.id.less_btn);
        final View btnPlus = (AlleTextView) contentView.findViewById(R.id.plus_btn);
        final EditText edit_point = (EditText) contentView.findViewById(R.id.edit_point);
        // These views exist in the shared content layout but are used only by this dialog; the
        // give dialog leaves them in their layout defaults.
        final CheckBox zeroCheck = (CheckBox) contentView.findViewById(R.id.zeroCheck);
        final TextView hintText = (TextView) contentView.findViewById(R.id.hintText);
        final LinearLayout pointLayout = (LinearLayout) contentView.findViewById(R.id.pointLayout);
        final LinearLayout reasonLayout = (LinearLayout) contentView.findViewById(R.id.layout_reason);
        final EditText reasonEdit = (EditText) contentView.findViewById(R.id.reasonEdit);
        contentLayout.addView(contentView);

        // Unlike the give dialog, visibility and texts are set before styling and before the
        // empty-selection check. A return on empty selection still leaves the dialog unshown.
        layout_count.setVisibility(View.VISIBLE);
        image_title.setVisibility(View.GONE);
        zeroCheck.setVisibility(View.VISIBLE);
        reasonLayout.setVisibility(View.VISIBLE);
        tv_title.setText("批次收回/歸零");
        btnCancel.setText("取消");
        btnConfirm.setText("送出");

        viewStyler.reset().backgroundColor("#ffffff").cornerRadius(10).applyTo(dialog_layout);                                             // 背景白色 圖角10
        viewStyler.reset().backgroundColor("#05b2ab").cornerRadii(10, 10, 0, 0).padding(mg_addHalf, mg_addHalf, mg_addHalf, mg_addHalf).applyTo(title_layout);    // 上方背景綠色 圖角10
        viewStyler.reset().backgroundColors("#cecece", "#aeaeae").cornerRadius(20).padding(mg_default, mg_default, 0, 0).applyTo(btnCancel);      // 按鈕灰色 圖角20
        viewStyler.reset().backgroundColors("#05b2ab", "#05928b").cornerRadius(20).padding(mg_default, mg_default, 0, 0).applyTo(btnConfirm);      // 按鈕綠色 圖角20

        viewStyler.reset().backgroundColors("#05b2ab", "#05928b").cornerRadius(mg_half).padding(mg_half, mg_half, mg_half, mg_half).applyTo(new View[]{btnLess, btnPlus});            // 加減按鈕綠色
        viewStyler.reset().cornerRadius(mg_half).stroke(1, "#9da0a0").pressedStroke(1, "#9da0a0").padding(mg_default, mg_default, mg_half, mg_half).applyTo(edit_point);
        // The reason box gets its own white bordered style, separate from the point field's
        // styling.
        viewStyler.reset().backgroundColor("#ffffff").cornerRadius(5).stroke(1, "#cccccc").padding(5, 5, 5, 5).applyTo(reasonEdit);

        if (selectedActivityItems.size() == 0) {
            Toast.makeText(IpointOpenPointManageActivity.this, "請選擇活動", Toast.LENGTH_SHORT).show();
            return;
        } else {
            tv_choice_count.setText(String.format("已選擇%d個活動", selectedActivityItems.size()));

            String names = "";
            for (int index = 0; index < selectedActivityItems.size(); index++) {
                JSONObject jsonObject = (JSONObject) selectedActivityItems.get(index);
                String activityName = jsonObject.optString("activity_name");
                names = names.concat(",").concat(activityName);
            }
            if (names.startsWith(",")) {
                names = names.substring(1);
            }
            namesText.setText(names);
        }

        // Starts at 0, like the give dialog; the minus button cannot lower it and the plus button
        // raises it to 1.
        edit_point.setText("0");

        showBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (namesText.getVisibility() == View.VISIBLE) {
                    showBtn.setImageResource(R.drawable.icon_eye_w2);
                    namesText.setVisibility(View.GONE);
                } else {
                    showBtn.setImageResource(R.drawable.icon_eye_w3);
                    namesText.setVisibility(View.VISIBLE);
                }
            }
        });

        // Checking "zero" hides the point entry and shows the hint; unchecking restores it. Only
        // visibility changes, and the field keeps its text.
        zeroCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    hintText.setVisibility(View.VISIBLE);
                    pointLayout.setVisibility(View.GONE);
                } else {
                    hintText.setVisibility(View.GONE);
                    pointLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        btnLess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int number = 0;
                try {
                    number = Integer.parseInt(edit_point.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                if (number > 1) {
                    edit_point.setText(String.valueOf(number - 1));
                }
            }
        });

        btnPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int number = 0;
                try {
                    number = Integer.parseInt(edit_point.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                if (number < 99999999) {
                    edit_point.setText(String.valueOf(number + 1));
                }
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The reason is limited to 100 characters as counted by String.length() (UTF-16
                // units). A 101-character reason shows a toast and returns, keeping the dialog
                // open.
                String reason = reasonEdit.getText().toString();
                if (reason.length() > 100) {
                    Toast.makeText(IpointOpenPointManageActivity.this, "原因上限100字", Toast.LENGTH_LONG).show();
                    return;
                }

                // The point text is parsed even when zero mode is checked, so unparsable text in
                // the hidden field still blocks submission. In zero mode the parsed value is then
                // not sent.
                int point = 0;
                try {
                    point = Integer.parseInt(edit_point.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                try {
                    JSONArray activityUuidArray = new JSONArray();
                    for (JSONObject jsonObject : (List<JSONObject>) selectedActivityItems) {
                        JSONObject obj = new JSONObject();
                        obj.put("activity_uuid", jsonObject.optString("uuid"));
                        activityUuidArray.put(obj);
                    }

                    // The checkbox state decides the request shape: true sends zero_point, false
                    // sends the parsed point; the reason is always sent as memo.
                    requestRevokeOpenPoint(zeroCheck.isChecked(), point, activityUuidArray.length() > 0 ? activityUuidArray : null, reason);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                alertDialog.dismiss();
            }
        });

        alertDialog.show();
        alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Same sizing as the give dialog: 85% of the screen width, height wrapping the content,
        // applied after show().
        alertDialog.getWindow().setLayout((int)(AppGlobals.getInstance().getScreenWidth() * 0.85), ViewGroup.LayoutParams.WRAP_CONTENT);
    }




    /** 設置按鈕樣式 */
    private void setButtonStyle() {
        // Each header button gets a normal and a pressed colour. This needs findViews to have run,
        // since it styles the found views directly.
        viewStyler.reset().backgroundColors("#f87373", "#d85353").cornerRadius(mg_half).padding(mg_half, mg_half, mg_default, mg_default).applyTo(btnRetrieve);
        viewStyler.reset().backgroundColors("#2d93dd", "#0d73bd").cornerRadius(mg_half).padding(mg_half, mg_half, mg_default, mg_default).applyTo(btnSend);
        viewStyler.reset().backgroundColors("#05b2ab", "#05928b").cornerRadius(mg_half).padding(mg_half, mg_half, mg_default, mg_default).applyTo(btnRecord);
        // The two summary boxes share corner radius mg_default; only the "not rationed" box adds
        // inner padding.
        viewStyler.reset().backgroundColor("#ffe1d6").cornerRadius(mg_default).paddingAll(mg_addHalf).applyTo(linearNotRation);        //"未分配點數"的外框
        viewStyler.reset().backgroundColor("#fff3be").cornerRadius(mg_default).applyTo(linearRation);                               //"已分配活動點數"的外框
    }

    /** 設置元件 */
    private void findViews() {
        // Every id must exist in activity_ipoint_open_point_manage, which onCreate sets before
        // initData runs; the casts assume the view types declared in that layout.
        linearNotRation = (LinearLayout) findViewById(R.id.linear_not_ration);
        tvNotRationPoint = (AlleTextView) findViewById(R.id.tv_not_ration_point);
        linearRation = (LinearLayout) findViewById(R.id.linear_ration);
        tvRationPoint = (AlleTextView) findViewById(R.id.tv_ration_point);
        tvUnexchangePoint = (AlleTextView) findViewById(R.id.tv_unexchange_point);
        tvExchangePoint = (AlleTextView) findViewById(R.id.tv_exchange_point);
        tvNoticeNoneOpenpoint = (AlleTextView) findViewById(R.id.tv_notice_none_openpoint);
        btnRetrieve = (AlleTextView) findViewById(R.id.retrieve_btn);
        btnSend = (AlleTextView) findViewById(R.id.send_btn);
        btnRecord = (AlleTextView) findViewById(R.id.record_btn);
        checkBoxAll = (CheckBox) findViewById(R.id.checkBox_all);
        linearOrderby1 = (LinearLayout) findViewById(R.id.linear_orderby1);
        tvOrderby1Pic = (AlleTextView) findViewById(R.id.orderby1_pic);
        linearOrderby2 = (LinearLayout) findViewById(R.id.linear_orderby2);
        tvOrderby2Pic = (AlleTextView) findViewById(R.id.orderby2_pic);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    }

    /** 設置點擊事件 */
    private void initEvent() {
        // One listener serves six views and branches on the view id; ids not listed in the switch
        // fall through and do nothing.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While a request is in flight, taps are dropped, so no dialog, navigation or sort
                // starts until the response or failure dismisses the indicator.
                if (progressDialog.isShowing()) {
                    return;
                }
                switch (view.getId()) {
                    case R.id.record_btn: {
                        // Opens the record screen with the flag isOpenPointMgtRecord set to true.
                        Intent intent = new Intent(IpointOpenPointManageActivity.this, IpointRecordActivity.class);
                        intent.putExtra("isOpenPointMgtRecord", true);
                        startActivity(intent);
                        break;
                    }
                    case R.id.send_btn: {
                        sendOpenPointDialog();
                        break;
                    }
                    case R.id.retrieve_btn: {
                        retrieveOpenPoint();
                        break;
                    }
                    // Select-all works on the adapter's current items. When checked it adds each
                    // item not already in the selection (the contains test prevents duplicates);
                    // when unchecked it removes each one. The adapter then redraws the row
                    // checkboxes.
                    case R.id.checkBox_all: {
                        List list = adapter.getItems();
                        boolean isChecked = checkBoxAll.isChecked();
                        for (JSONObject jsonObject : (List<JSONObject>) list) {
                            if (isChecked) {
                                if (!selectedActivityItems.contains(jsonObject)) {
                                    selectedActivityItems.add(jsonObject);
                                }
                            } else {
                                selectedActivityItems.remove(jsonObject);
                            }
                        }
                        adapter.refresh();
                        break;
                    }
                    // If column 1 is ascending, the code is 2 (descending); otherwise it is 1
                    // (ascending). The comparator then stores the new direction, so taps
                    // alternate.
                    case R.id.linear_orderby1: {
                        if (orderby1Asc) {
                            sortList(activityItems, 2);
                        } else {
                            sortList(activityItems, 1);
                        }
                        break;
                    }
                    // Column 2 works the same way: ascending state leads to code 4 (descending),
                    // otherwise code 3 (ascending).
                    case R.id.linear_orderby2: {
                        if (orderby2Asc) {
                            sortList(activityItems, 4);
                        } else {
                            sortList(activityItems, 3);
                        }
                        break;
                    }
                }
            }
        };
        btnSend.setOnClickListener(onClickListener);
        btnRetrieve.setOnClickListener(onClickListener);
        btnRecord.setOnClickListener(onClickListener);
        checkBoxAll.setOnClickListener(onClickListener);
        linearOrderby1.setOnClickListener(onClickListener);
        linearOrderby2.setOnClickListener(onClickListener);
    }

    /** 設置點數資料 */
    private void setPointData(JSONObject data) {
        // The per-field comments below name each total. Only the four shown amounts reach the
        // screen; all_sum is checked separately in onSuccess2.
        int all_sum = data.optInt("all_sum");                            //點數總數
        int all_notration_sum = data.optInt("all_not_ration_sum");       //未配分發點數
        int all_ration_sum = data.optInt("all_ration_sum");              //已配分發點數
        int all_hold_sum = data.optInt("all_hold_sum");                  //保留中點數
        int all_already_exch_sum = data.optInt("all_already_exch_sum");  //已兌換點數

        tvNotRationPoint.setText(IpointCommon.formatNumber(all_notration_sum));
        tvRationPoint.setText(IpointCommon.formatNumber(all_ration_sum));
        tvUnexchangePoint.setText(IpointCommon.formatNumber(all_hold_sum));
        tvExchangePoint.setText(IpointCommon.formatNumber(all_already_exch_sum));

        // sum_data maps each activity uuid to an object with ration_sum, hold_sum and
        // already_exch_sum. The map is cleared and refilled only when sum_data is present, so a
        // response without it keeps the previous per-activity numbers.
        JSONObject sum_data = data.optJSONObject("sum_data");
        if (sum_data != null) {
            openPointSumMap.clear();
            Iterator<String> keys = sum_data.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                openPointSumMap.put(key, sum_data.optJSONObject(key));
            }
            // The same map object is handed to IpointCommon.saveSumData and to the adapter, and
            // sortList reads it as openPointSumMap, so rows and sorting use one shared source.
            IpointCommon.saveSumData(openPointSumMap);
            adapter.setPointMap(openPointSumMap);
        }
    }

    /** 關閉Activity */
    private void closeActivity() {
        finish();
    }

    /** 初始化 RecyclerView */
    private void initList() {
        // The adapter starts with an empty list and map so it can be attached before any response.
        // The getActivity response later replaces the list through setItems.
        adapter = new OpenPointAdapter(this, new ArrayList(), new HashMap());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    /** RecyclerView 顯示 點數資料 */
    public class OpenPointAdapter extends RecyclerView.Adapter {
        /**
         * items is the list shown (activityItems once loaded), and pointMap holds the per-activity
         * sums. orderby1_w and orderby2_w are header column widths copied onto each row's number
         * cells.
         */
        private final LayoutInflater layoutInflater;
        private List items;
        private Map pointMap;
        private int orderby1_w;
        private int orderby2_w;

        public OpenPointAdapter(Context context, List items, Map pointMap) {
            this.layoutInflater = LayoutInflater.from(context);
            this.items = items;
            this.pointMap = pointMap;
        }

        /** 切換活動的勾選狀態 */
        private void toggleSelection(JSONObject jsonObject, View view) {
            // Flips one activity in or out of the shared selection. The select-all box is then
            // checked only when the selection size equals the row count, e.g. 5 of 5.
            if (selectedActivityItems.contains(jsonObject)) {
                selectedActivityItems.remove(jsonObject);
            } else {
                selectedActivityItems.add(jsonObject);
            }

            checkBoxAll.setChecked(selectedActivityItems.size() == items.size());

            // A full redraw keeps every row's checkbox in line with the shared selection list.
            notifyDataSetChanged();
        }

        /** 顯示積點對象說明 */
        private void showPermitDialog(String permitRoleText, View view) {
            // isRapidTap drops repeated quick taps so several notice dialogs do not stack up.
            if (appGlobals.isRapidTap()) {
                return;
            }

            new AlertDialog.Builder(IpointOpenPointManageActivity.this)
                    .setCancelable(false)
                    .setTitle(R.string.notice)
                    .setMessage(permitRoleText)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        }

        /** 取得積點對象文字 */
        private String getPermitRoleText(String gradeStr, String classidStr, String classidsStr) {
            // Flags come from IpointCommon.buildActivityFlags. Whole school wins over grade, grade
            // over class, and "無" is returned when none is set; grade and class use the same text
            // built from permit_Str.
            JSONObject permitInfo = IpointCommon.buildActivityFlags(gradeStr, classidStr, classidsStr);
            boolean isClassActivity = permitInfo.optBoolean("isClassActivity");                 //班級
            boolean isGradeActivity = permitInfo.optBoolean("isGradeActivity");                 //年段
            boolean isAllSchoolActivity = permitInfo.optBoolean("isAllSchoolActivity");         //全校
            String permitStr = permitInfo.optString("permit_Str");
            if (isAllSchoolActivity) {
                return "積點對象：全校學生";
            }
            if (isGradeActivity) {
                return "積點對象：" + permitStr + "學生";
            }
            if (isClassActivity) {
                return "積點對象：" + permitStr + "學生";
            }
            return "積點對象：無";
        }

        //Anti-alias
        private void setAntiAlias(TextView textView) {
            // Turns on anti-aliasing and dithering on the text paint of the number cells;
            // onBindViewHolder calls this on every bind.
            textView.getPaint().setAntiAlias(true);
            textView.getPaint().setDither(true);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public List getItems() {
            return items;
        }

        public void refresh() {
            notifyDataSetChanged();
        }

        /**
         * Replaces the list and redraws. The select-all box is made visible only when the list has
         * items, and nothing here hides it again.
         */
        public void setItems(List items) {
            this.items = items;
            notifyDataSetChanged();

            if (items.size() > 0) {
                checkBoxAll.setVisibility(View.VISIBLE);
            }

            // Header widths are read at the time of this call; getWidth() is 0 if the header has
            // not been laid out yet. Every later bind uses these values for the row cells.
            orderby1_w = linearOrderby1.getWidth();
            orderby2_w = linearOrderby2.getWidth();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Each row reads its activity JSON by position; sums come from pointMap by uuid, and
            // an activity with no entry shows 0 for all three sums.
            final JSONObject jsonObject = (JSONObject) items.get(position);
            final ViewHolder viewHolder = (ViewHolder) holder;

            try {
                String activityName = jsonObject.optString("activity_name");
                String activityUuid = jsonObject.optString("uuid");
                final String gradeStr = jsonObject.optString("grades");
                final String classidStr = jsonObject.optString("classid");
                final String classidsStr = jsonObject.optString("classids");
                String foreverStr = jsonObject.optString("forever");
                String sdateStr = jsonObject.optString("sdate");
                String edateStr = jsonObject.optString("edate");
                int ration_sum = 0;
                int hold_sum = 0;
                int alreadyExch_sum = 0;
                if (pointMap.containsKey(activityUuid)) {
                    ration_sum = ((JSONObject) pointMap.get(activityUuid)).optInt("ration_sum");
                    hold_sum = ((JSONObject) pointMap.get(activityUuid)).optInt("hold_sum");
                    alreadyExch_sum = ((JSONObject) pointMap.get(activityUuid)).optInt("already_exch_sum");
                }

                //設定 "已分配點數" "保留中點數" 的寬度相同
                viewHolder.rationPoint.setWidth(orderby1_w);
                viewHolder.holdPoint.setWidth(orderby2_w);

                viewHolder.activityName.setText(activityName);
                viewHolder.rationPoint.setText(IpointCommon.formatNumber(ration_sum));
                viewHolder.holdPoint.setText(IpointCommon.formatNumber(hold_sum));
                // The checkbox state comes from the shared selection list rather than the holder,
                // so reused holders show the right state.
                viewHolder.checkBox.setChecked(selectedActivityItems.contains(jsonObject));

                setAntiAlias(viewHolder.rationPoint);
                setAntiAlias(viewHolder.holdPoint);

                final String permitRoleText = getPermitRoleText(gradeStr, classidStr, classidsStr);
                viewHolder.permitRole.setText(permitRoleText);

                // 如果活動過期了則顯示過期背景
                viewHolder.expiredBackground.setVisibility(View.GONE);
                // Holders are reused, so the background is reset to GONE first and set VISIBLE
                // only for expired rows. The test compares strings character by character against
                // DateTools.currentTimestamp(12), so an empty edate always counts as expired.
                String currentDate = DateTools.currentTimestamp(12);
                if (edateStr.compareTo(currentDate) < 0) {
                    viewHolder.expiredBackground.setVisibility(View.VISIBLE);
                }

                // Listeners are set again on every bind so a reused holder acts on the activity it
                // now shows, not the one it showed before.
                viewHolder.checkBox.setOnClickListener(view -> toggleSelection(jsonObject, view));

                viewHolder.permitRole.setOnClickListener(view -> showPermitDialog(permitRoleText, view));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Inflated with the parent so layout params apply, but not attached; RecyclerView
            // attaches it itself.
            View view = layoutInflater.inflate(R.layout.item_ipoint_openpoint_manage, viewGroup, false);
            return new ViewHolder(view);
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            ConstraintLayout layout;
            CheckBox checkBox;
            AlleTextView activityName;
            AlleTextView permitRole;
            AlleTextView rationPoint;
            AlleTextView holdPoint;
            LinearLayout expiredBackground;

            ViewHolder(View contentView) {
                super(contentView);
                layout = (ConstraintLayout) contentView.findViewById(R.id.layout);
                checkBox = (CheckBox) contentView.findViewById(R.id.checkBox);
                activityName = (AlleTextView) contentView.findViewById(R.id.tv_activity_name);
                permitRole = (AlleTextView) contentView.findViewById(R.id.tv_permit_role);
                rationPoint = (AlleTextView) contentView.findViewById(R.id.tv_ration_point);
                holdPoint = (AlleTextView) contentView.findViewById(R.id.tv_hold_point);
                expiredBackground = (LinearLayout) contentView.findViewById(R.id.linear_expire_background);
            }
        }

        /**
         * Used by setPointData; it passes the same map instance that sortList reads.
         */
        public void setPointMap(Map pointMap) {
            this.pointMap = pointMap;
            notifyDataSetChanged();
        }
    }

    /**
     * 根據指定的排序方式對列表進行排序
     * @param list 要排序的列表
     * @param orderby 排序方式
     *                1 = 點數升冪
     *                2 = 點數降冪
     *                3 = 保留點數升冪
     *                4 = 保留點數降冪
     */
    private void sortList(List list, final int orderby) {
        // The comparator swaps its arguments (t1 is o2, t2 is o1). So "sum2 - sum1" orders
        // ascending and "sum1 - sum2" orders descending. Example for code 1: with A ration 5 and B
        // ration 3, compare(A,B) returns 5-3=2, so B comes first.
        Collections.sort(list, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                JSONObject t1 = (JSONObject) o2;
                JSONObject t2 = (JSONObject) o1;
                String uuid1 = t1.optString("uuid");
                String uuid2 = t2.optString("uuid");
                int ration_sum1 = 0, hold_sum1 = 0, ration_sum2 = 0, hold_sum2 = 0;
                if (openPointSumMap.containsKey(uuid1)) {
                    ration_sum1 = ((JSONObject)openPointSumMap.get(uuid1)).optInt("ration_sum");
                    hold_sum1 = ((JSONObject)openPointSumMap.get(uuid1)).optInt("hold_sum");
                }
                if (openPointSumMap.containsKey(uuid2)) {
                    ration_sum2 = ((JSONObject)openPointSumMap.get(uuid2)).optInt("ration_sum");
                    hold_sum2 = ((JSONObject)openPointSumMap.get(uuid2)).optInt("hold_sum");
                }

                // The arrow texts and direction flags are set inside compare, which
                // Collections.sort never calls for a list of fewer than two items, so with 0 or 1
                // activity a tap leaves arrows and flags unchanged. Ties on ration break by hold
                // ascending; ties on hold break by ration descending.
                switch (orderby) {
                    case 1: {
                        tvOrderby1Pic.setText("▲");
                        tvOrderby2Pic.setText("▲");
                        orderby1Asc = true;
                        if (ration_sum1 == ration_sum2) {
                            return hold_sum2 - hold_sum1;
                        } else {
                            return ration_sum2 - ration_sum1;
                        }
                    }
                    case 2: {
                        tvOrderby1Pic.setText("▼");
                        tvOrderby2Pic.setText("▲");
                        orderby1Asc = false;
                        if (ration_sum1 == ration_sum2) {
                            return hold_sum2 - hold_sum1;
                        } else {
                            return ration_sum1 - ration_sum2;
                        }
                    }
                    case 3: {
                        tvOrderby1Pic.setText("▲");
                        tvOrderby2Pic.setText("▲");
                        orderby2Asc = true;
                        if (hold_sum1 == hold_sum2) {
                            return ration_sum1 - ration_sum2;
                        } else {
                            return hold_sum2 - hold_sum1;
                        }
                    }
                    case 4: {
                        tvOrderby1Pic.setText("▲");
                        tvOrderby2Pic.setText("▼");
                        orderby2Asc = false;
                        if (hold_sum1 == hold_sum2) {
                            return ration_sum1 - ration_sum2;
                        } else {
                            return hold_sum1 - hold_sum2;
                        }
                    }
                }
                return 0;
            }
        });
        // Redraws the sorted list and, through setItems, measures the header widths again.
        adapter.setItems(list);
    }

    /** Call API - getActivity
     * 取得活動資料
     * */
    private void requestGetActivity() {
        // The loading message is set each time, and show() is called only if the dialog is not
        // already showing, so overlapping requests reuse one indicator.
        progressDialog.setMessage(getString(R.string.loading));
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        try {
            JSONObject requestObject = new JSONObject();
            requestObject.put("method", "getActivity");
            // optString with a fallback uses IpointCommon.currentUser's idno when present and the
            // logged-in user's idno otherwise; the role below is chosen the same way.
            requestObject.put("idno", IpointCommon.currentUser.optString("idno", userInfo.getIdno()));
            requestObject.put("school_type", userInfo.getSchoolType());
            requestObject.put("contain_history", true);
            requestObject.put("history", false);
            requestObject.put("prog_dir", "app-ipoint2");

            String role = IpointCommon.currentUser.optString("role", userInfo.getRole());
            switch (role) {
                case "sch":
                    // A school number of two letters or digits, then "999", then one digit (e.g.
                    // "AB9990") is sent as role "edu"; any other school number is sent as "sch".
                    String regularPattern = "^[A-Za-z0-9]{2}[9]{3}[0-9]$";
                    if (Pattern.compile(regularPattern).matcher(userInfo.getSchoolNo()).matches()) {
                        requestObject.put("role", "edu");
                    } else {
                        requestObject.put("role", "sch");
                    }
                    break;
                case "std":
                    requestObject.put("role", "std");
                    requestObject.put("classid", userInfo.getClassId());
                    break;
                // A "par" role is sent as "std" with the class id, the same as a student. Roles
                // not matched here send no role key at all.
                case "par":
                    requestObject.put("classid", userInfo.getClassId());
                    requestObject.put("role", "std");
                    break;
            }

            ApiRequest3 apiRequest = new ApiRequest3(this);
            // The first argument is the name that onSuccess2 and onFailure receive back, which is
            // how the response reaches the "getActivity" branch.
            apiRequest.request("getActivity", appGlobals.getTargetUrlBase(), "web-ipoint/service/oauth_data/ipoint/select", requestObject, appGlobals.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Call API - getOpenPointList
     * 取得OpenPoint各活動資料
     * */
    private void requestOpenPointList() {
        progressDialog.setMessage(getString(R.string.loading));
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        try {
            JSONObject requestObject = new JSONObject();
            // The method field asks for point sums of the OpenPoint system; the response returns
            // under the name "getOpenPointList" and goes to setPointData.
            requestObject.put("method", "getOtherPointSum");
            requestObject.put("point_system", "OpenPoint");

            ApiRequest3 apiRequest = new ApiRequest3(this);
            apiRequest.request("getOpenPointList", appGlobals.getTargetUrlBase(), "web-ipoint/service/oauth_data/pointmgt/select", requestObject, appGlobals.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Call API - newOpenPoint
     * 批次給點
     * @param point 要給的點數
     * @param activityUuidArray 選定的活動JSONArray
     * */
    private void requestNewOpenPoint(Integer point, JSONArray activityUuidArray) {
        progressDialog.setMessage(getString(R.string.loading));
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        try {
            JSONObject requestObject = new JSONObject();
            // Giving and revoking post to the same insert path; the method field ("newOtherPoint"
            // or "revokeOtherPoint") tells them apart.
            requestObject.put("method", "newOtherPoint");
            requestObject.put("point_system", "OpenPoint");
            requestObject.put("point", point);
            if (activityUuidArray != null) {
                requestObject.put("act_array", activityUuidArray);
            }

            ApiRequest3 apiRequest = new ApiRequest3(this);
            apiRequest.request("newOpenPoint", appGlobals.getTargetUrlBase(), "web-ipoint/service/oauth_data/pointmgt/insert", requestObject, appGlobals.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Call API - revokeOpenPoint
     * 批次收回/歸零
     * @param isZero 是否歸零
     * @param point 要收回的點數
     * @param activityUuidArray 選定的活動JSONArray
     * @param memo 收回原因
     * */
    private void requestRevokeOpenPoint(boolean isZero, Integer point, JSONArray activityUuidArray, String memo) {
        progressDialog.setMessage(getString(R.string.loading));
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        try {
            JSONObject requestObject = new JSONObject();
            requestObject.put("method", "revokeOtherPoint");
            requestObject.put("point_system", "OpenPoint");
            // In zero mode the string "1" goes under zero_point and no point key is sent;
            // otherwise only point is sent.
            if (isZero) {
                requestObject.put("zero_point", "1");
            } else {
                requestObject.put("point", point);
            }
            if (activityUuidArray != null) {
                requestObject.put("act_array", activityUuidArray);
            }
            // memo is always sent, even as an empty string when no reason was typed.
            requestObject.put("memo", memo);

            ApiRequest3 apiRequest = new ApiRequest3(this);
            apiRequest.request("revokeOpenPoint", appGlobals.getTargetUrlBase(), "web-ipoint/service/oauth_data/pointmgt/insert", requestObject, appGlobals.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // *** ApiCallback ***
    @Override
    public void onSuccess2(String s, String s1, JSONObject jsonObject, JSONArray jsonArray) {
        // s is the name given to ApiRequest3.request, s1 the return code; the loading indicator is
        // closed before any branch runs.
        AppLog.debug(logTag, "ApiName = " + s + " returnCode = " + s1 + " para = " + jsonArray + " extra = " + jsonObject);
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        switch (s) {
            case "getActivity": {
                // An empty array leaves the current list untouched. Otherwise activityItems is
                // cleared and refilled in place; it is the same list the adapter holds after the
                // first load, and setItems then redraws it.
                if (jsonArray.length() > 0) {
                    activityItems.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        activityItems.add(jsonArray.optJSONObject(i));
                    }
                    adapter.setItems(activityItems);
                }
                break;
            }
            case "getOpenPointList": {
                // An empty object, or a total of 0, shows the "no OpenPoint" notice; a non-zero
                // total hides it and fills the summary and per-row sums.
                if (jsonObject.length() > 0) {
                    int all_sum = jsonObject.optInt("all_sum");                            //點數總數
                    tvNoticeNoneOpenpoint.setVisibility((all_sum != 0) ? View.GONE : View.VISIBLE);
                    setPointData(jsonObject);
                } else {
                    tvNoticeNoneOpenpoint.setVisibility(View.VISIBLE);
                }
                break;
            }
            case "newOpenPoint": {
                // Success means the first array element carries "value" greater than 0. Only the
                // point sums are fetched again; the activity list and the current selection stay
                // as they were.
                if (jsonArray.length() > 0 && jsonArray.optJSONObject(0).optInt("value") > 0) {
                    Toast.makeText(IpointOpenPointManageActivity.this, "給點成功！", Toast.LENGTH_SHORT).show();
                    requestOpenPointList();
                } else {
                    Toast.makeText(IpointOpenPointManageActivity.this, "給點失敗！", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case "revokeOpenPoint": {
                // Same success rule as giving: the first element's "value" must be above 0 before
                // the sums are refreshed.
                if (jsonArray.length() > 0 && jsonArray.optJSONObject(0).optInt("value") > 0) {
                    Toast.makeText(IpointOpenPointManageActivity.this, "收回成功！", Toast.LENGTH_SHORT).show();
                    requestOpenPointList();
                } else {
                    Toast.makeText(IpointOpenPointManageActivity.this, "收回失敗！", Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }

    }

    @Override
    public void onFailure(String s, String s1, JSONObject jsonObject) {
        AppLog.debug(logTag, "ApiName = " + s + " returnCode = " + s1 + " para = " + jsonObject);
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        try {
            // Text after the first colon is shown, e.g. "E01:timeout" shows "timeout". A message
            // with no colon is shown whole, because indexOf returns -1 and substring(0) keeps
            // everything.
            String errorMessage = jsonObject.has("message") ? jsonObject.getString("message") : getString(R.string.unkoown_error);
            String toastMessage = errorMessage.substring(errorMessage.indexOf(":") + 1);
            new AlertDialog.Builder(IpointOpenPointManageActivity.this)
                    .setTitle(R.string.error)
                    .setMessage(toastMessage)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Initializes the Activity and sets up the UI.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must come before initData, since findViews looks up views in this layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipoint_open_point_manage);
        // Registers the activity with the app-wide AppGlobals instance before setup begins.
        AppGlobals.getInstance().pushActivity(this);
        initData();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press event closes the screen; repeated events from a held key go to
        // the default handler.
        if (keyCode == KeyEvent.KEYCODE_BACK &&
                event.getRepeatCount() == 0) {
            closeActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Point sums are fetched on every resume, e.g. on returning from the record screen, so the
        // totals reflect changes made elsewhere.
        requestOpenPointList();
    }

    @Override
    protected void setupNavigationBar() {
        // The back chevron and the hardware back key both end in closeActivity.
        NavigationBar fragment = NavigationBar.newInstance();
        fragment.setLeftView(NavigationBar.createButton(IpointOpenPointManageActivity.this, R.drawable.icon_chevron_left, null, null, -1, (View.OnClickListener) IpointOpenPointManageActivity.this::onBackClick));
        fragment.setTitle("OPENPOINT點數分配");
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The bar fragment is added the first time and replaced on later calls.
        // commitAllowingStateLoss lets the transaction go through even after the activity state
        // has been saved, where commit() would throw.
        if (fragmentManager.findFragmentById(R.id.navigationBarLayout) == null) {
            transaction.add(R.id.navigationBarLayout, fragment);
            transaction.commitAllowingStateLoss();
        } else {
            transaction.replace(R.id.navigationBarLayout, fragment);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Click target for the navigation bar's back button; it matches the hardware back key
     * behaviour.
     */
    private void onBackClick(View view) {
        closeActivity();
    }
}
