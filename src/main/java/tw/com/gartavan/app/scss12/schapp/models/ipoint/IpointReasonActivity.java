/*
 * Loads the point reasons for one activity, shows them under four tabs (all, positive, negative,
 * system) and lets a manager add a new reason through a dialog. onCreate runs initPage, which
 * reads the JSON in the "data" extra, binds the views, wires one click listener for the tab cards
 * and the add button, and calls loadReasons. Results come back through the UploadResultListener
 * methods: onResultArray sorts a "getReason" array into the four lists and opens the all tab, and
 * an "updateIpointReason" result shows a toast and reloads. The add dialog writes its choices into
 * the shared fields typeId, intervalId, pointTypeId, autoId, limitId and point, and
 * sendReasonUpdate reads those fields to build its request.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.IpointApi;

import app.core.AppLog;
import app.core.AppGlobals;

import java.util.ArrayList;
import java.util.List;

import base.BaseActivity;

import app.listener.UploadResultListener;

import app.core2.AccountManager;

import user.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.flowLayout.TagAdapter;
import tw.com.gartavan.app.scss12.schapp.tools.flowLayout.TagFlowLayout;
import tw.com.gartavan.app.scss12.schapp.models.ipoint_new.IpointCommon;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

import flow.FlowViewHolder;

public class IpointReasonActivity extends BaseActivity implements UploadResultListener {
    /**
     * Keeps the text after the last dot of the full class name, so here it is
     * "IpointReasonActivity". With no dot, lastIndexOf gives -1 and the +1 makes it 0, which keeps
     * the whole name. It is used as the log tag in onResultArray.
     */
    private final String simpleClassName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    private AppGlobals appGlobals;
    private UserInfo userInfo;

    private ProgressDialog loadingDialog;
    private LayoutInflater layoutInflater;

    private LinearLayout activityLayout;
    private LinearLayout newReasonLayout;
    /**
     * Each time openNewReasonDialog runs it points this at the new dialog's auto section, so the
     * "point_type" selection always shows or hides the section in the dialog that is open.
     */
    private LinearLayout autoLayout;

    private AlleTextView allCountText;
    private AlleTextView positiveCountText;
    private AlleTextView negativeCountText;
    private AlleTextView systemCountText;

    private CardView allCard;
    private CardView positiveCard;
    private CardView negativeCard;
    private CardView systemCard;

    private AlleTextView emptyText;
    private RecyclerView recyclerView;

    private ReasonAdapter adapter;

    /**
     * Parsed from the "data" extra; optString and optBoolean on it give "" and false for keys it
     * lacks.
     */
    private JSONObject intentData;

    /**
     * These lists hold JSONObject rows. Each row in positive, negative or system is the same
     * object that is also in allReasons. A non-empty "getReason" result replaces them with new
     * lists instead of clearing them. The adapter keeps the list it was last given, so it goes on
     * showing the old one until showTabReasons hands it a new one.
     */
    private List allReasons = new ArrayList();
    private List positiveReasons = new ArrayList();
    private List negativeReasons = new ArrayList();
    private List systemReasons = new ArrayList();

    /**
     * An empty string means nothing is chosen, and the confirm handler rejects that. Cancel resets
     * these fields but a successful confirm does not, so the next dialog opens with the earlier
     * choices still highlighted.
     */
    private String typeId = "";
    private String intervalId = "";
    private String pointTypeId = "";
    private String autoId = "";
    private String limitId = "";

    /**
     * The dialog's minus and plus buttons change this by one with no lower or upper bound, so it
     * can go below zero. Zero is rejected on confirm. For point type "01" its sign later decides
     * whether the saved reason is listed as positive or negative.
     */
    private int point = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipoint_reason);
        AppGlobals.getInstance().pushActivity(this);
        initPage();
    }

    /**
     * The order matters. intentData must be parsed before the title and the is_manage check read
     * it. Views must be bound before listeners are attached and before the RecyclerView is set up.
     * The adapter starts with an empty list so getItemCount works before any data arrives, and the
     * load starts only once all of this is ready.
     */
    private void initPage() {
        appGlobals = AppGlobals.getInstance();
        userInfo = AccountManager.getInstance(this).getCurrentUser();

        loadingDialog = new ProgressDialog(this);
        layoutInflater = LayoutInflater.from(this);

        parseIntentData();
        bindViews();
        setClickListeners();
        setupNavigationBar();

        IpointCommon.showActivityTitle(this, activityLayout, "reason", intentData.optString("activity_name"));

        adapter = new ReasonAdapter(this, new ArrayList());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // A missing "is_manage" reads as false. INVISIBLE keeps the add button's space in the
        // layout, where GONE would collapse it.
        if (intentData.optBoolean("is_manage")) {
            newReasonLayout.setVisibility(View.VISIBLE);
        } else {
            newReasonLayout.setVisibility(View.INVISIBLE);
        }

        loadReasons();
    }

    private void parseIntentData() {
        String dataStr = getIntent().getStringExtra("data");

        try {
            // StringUtil.isBlank is true for null, empty or whitespace-only text, so a missing
            // extra gives an empty object and every opt lookup falls back to its default.
            if (StringUtil.isBlank(dataStr)) {
                intentData = new JSONObject();
            } else {
                intentData = new JSONObject(dataStr);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void bindViews() {
        activityLayout = (LinearLayout) findViewById(R.id.linear_activity);
        allCard = (CardView) findViewById(R.id.card_reason_all);
        allCountText = (AlleTextView) findViewById(R.id.tv_reason_all);
        positiveCard = (CardView) findViewById(R.id.card_reason_positive);
        positiveCountText = (AlleTextView) findViewById(R.id.tv_reason_positive);
        negativeCard = (CardView) findViewById(R.id.card_reason_negative);
        negativeCountText = (AlleTextView) findViewById(R.id.tv_reason_negative);
        systemCard = (CardView) findViewById(R.id.card_reason_system);
        systemCountText = (AlleTextView) findViewById(R.id.tv_reason_system);
        newReasonLayout = (LinearLayout) findViewById(R.id.linear_new);
        emptyText = (AlleTextView) findViewById(R.id.nodata);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    }

    private void setClickListeners() {
        // One listener serves the four tab cards and the add button and chooses the action by view
        // id. Clicks are ignored while the loading dialog is up, so a tab cannot switch while a
        // request is still pending.
        View.OnClickListener tabClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (loadingDialog.isShowing()) return;

                switch (view.getId()) {
                    case R.id.card_reason_all:
                        showTabReasons(0);
                        break;
                    case R.id.card_reason_positive:
                        showTabReasons(1);
                        break;
                    case R.id.card_reason_negative:
                        showTabReasons(2);
                        break;
                    case R.id.card_reason_system:
                        showTabReasons(3);
                        break;
                    case R.id.linear_new:
                        openNewReasonDialog();
                        break;
                }
            }
        };

        newReasonLayout.setOnClickListener(tabClickListener);
        allCard.setOnClickListener(tabClickListener);
        positiveCard.setOnClickListener(tabClickListener);
        negativeCard.setOnClickListener(tabClickListener);
        systemCard.setOnClickListener(tabClickListener);
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();

        navigationBar.setLeftView(NavigationBar.createButton(
                this,
                R.drawable.icon_chevron_left,
                null,
                null,
                -1,
                view -> onBackClicked(view)
        ));

        navigationBar.setTitle("IPoint-積點事由");

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Adds the bar when the container is empty and replaces it otherwise, so running this
        // again leaves one bar instead of stacking two. commitAllowingStateLoss lets the commit go
        // through even after the activity's state has been saved.
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            fragmentTransaction.add(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    private void onBackClicked(View view) {
        closeActivity();
    }

    public void closeActivity() {
        finish();
    }

    /**
     * tabIndex 0 to 3 selects all, positive, negative or system. All four cards are first cleared
     * to fully transparent and the empty text is shown, then only the chosen card is tinted and
     * the text is hidden if its list has rows. Any other index leaves every card clear, the empty
     * text visible and the adapter unchanged.
     */
    private void showTabReasons(int tabIndex) {
        emptyText.setVisibility(View.VISIBLE);

        allCard.setCardBackgroundColor(Color.parseColor("#00000000"));
        positiveCard.setCardBackgroundColor(Color.parseColor("#00000000"));
        negativeCard.setCardBackgroundColor(Color.parseColor("#00000000"));
        systemCard.setCardBackgroundColor(Color.parseColor("#00000000"));

        switch (tabIndex) {
            case 0:
                // The adapter always takes the tab's list; the empty-state text shows when it is
                // empty.
                adapter.setItems(allReasons);
                if (allReasons.size() != 0) {
                    emptyText.setVisibility(View.GONE);
                }
                // Colours are #AARRGGBB, and 0x5a gives an alpha of 90 out of 255, about 35%
                // opacity, for the selected tab's tint.
                allCard.setCardBackgroundColor(Color.parseColor("#5a1152cc"));
                break;

            case 1:
                adapter.setItems(positiveReasons);
                if (positiveReasons.size() != 0) {
                    emptyText.setVisibility(View.GONE);
                }
                positiveCard.setCardBackgroundColor(Color.parseColor("#5a04ba58"));
                break;

            case 2:
                adapter.setItems(negativeReasons);
                if (negativeReasons.size() != 0) {
                    emptyText.setVisibility(View.GONE);
                }
                negativeCard.setCardBackgroundColor(Color.parseColor("#5af79800"));
                break;

            case 3:
                adapter.setItems(systemReasons);
                if (systemReasons.size() != 0) {
                    emptyText.setVisibility(View.GONE);
                }
                systemCard.setCardBackgroundColor(Color.parseColor("#5a049ee2"));
                break;
        }
    }

    /**
     * Builds a new dialog on every call, and its tag adapters read and write the activity's
     * selection fields. The point display starts from the current value of point, which stays as
     * it was after an earlier confirm.
     */
    private void openNewReasonDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_ipoint_new_reason, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setView(dialogView);
        AlertDialog dialog = dialogBuilder.create();

        TagFlowLayout tagflowPointType = dialogView.findViewById(R.id.tagflow_point_type);
        TagFlowLayout tagflowType = dialogView.findViewById(R.id.tagflow_type);
        TagFlowLayout tagflowInterval = dialogView.findViewById(R.id.tagflow_interval);
        TagFlowLayout tagflowLimit = dialogView.findViewById(R.id.tagflow_limit);
        autoLayout = (LinearLayout) dialogView.findViewById(R.id.linear_auto);
        TagFlowLayout tagflowAuto = dialogView.findViewById(R.id.tagflow_auto);
        EditText reasonEditText = (EditText) dialogView.findViewById(R.id.edit_reason);
        ImageView minusImage = (ImageView) dialogView.findViewById(R.id.img_less);
        AlleTextView pointText = (AlleTextView) dialogView.findViewById(R.id.tv_point);
        pointText.setText(String.valueOf(point));
        ImageView plusImage = (ImageView) dialogView.findViewById(R.id.img_plus);
        AlleTextView cancelText = (AlleTextView) dialogView.findViewById(R.id.cancelText);
        AlleTextView confirmText = (AlleTextView) dialogView.findViewById(R.id.confirmText);

        if (intentData.optString("awd_type").equals("1")) {
            tagflowPointType.setAdapter(createTagAdapter(IpointCommon.scoreList, "point_type"));
        } else {
            // Other award types leave out the second point type option
            List tmpPointTypes = new ArrayList(IpointCommon.scoreList);
            if (tmpPointTypes.size() > 1) {
                tmpPointTypes.remove(1);
            }
            tagflowPointType.setAdapter(createTagAdapter(tmpPointTypes, "point_type"));
        }

        // The tagType string passed with each list tells onSelected which selection field to write
        // and tells createItemView which keys to read and which field to compare.
        tagflowType.setAdapter(createTagAdapter(IpointCommon.getValidTypes(), "type"));
        tagflowInterval.setAdapter(createTagAdapter(IpointCommon.subjectList, "interval"));
        tagflowLimit.setAdapter(createTagAdapter(IpointCommon.ruleList, "limit"));
        tagflowAuto.setAdapter(createTagAdapter(IpointCommon.activityList, "auto"));

        minusImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label is reset after each change because pointText only shows the number it
                // was given.
                point--;
                pointText.setText(String.valueOf(point));
            }
        });

        plusImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                point++;
                pointText.setText(String.valueOf(point));
            }
        });

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears every choice so the next dialog starts with nothing selected and a point
                // value of zero.
                pointTypeId = "";
                typeId = "";
                intervalId = "";
                limitId = "";
                autoId = "";
                point = 0;
                dialog.dismiss();
            }
        });

        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks run in this order: type, reason text, interval, point type, the auto
                // choice (only when the point type is "02"), a non-zero point, and then the limit.
                // The first one that fails shows a notice and returns, which keeps the dialog open
                // with its inputs intact.
                String reason = reasonEditText.getText().toString();

                if (StringUtil.isBlank(typeId)) {
                    showAlertDialog(getString(R.string.notice), "請選擇事由類別");
                    return;
                }

                if (reason.equals("")) {
                    showAlertDialog(getString(R.string.notice), "請輸入積點事由");
                    return;
                }

                if (StringUtil.isBlank(intervalId)) {
                    showAlertDialog(getString(R.string.notice), "請選擇積點間隔時間");
                    return;
                }

                if (StringUtil.isBlank(pointTypeId)) {
                    showAlertDialog(getString(R.string.notice), "請選擇積點方式");
                    return;
                }

                // The auto choice is required only for point type "02". For "01" its section is
                // hidden, so the user has nothing to pick there.
                if (StringUtil.isBlank(autoId) && pointTypeId.equals("02")) {
                    showAlertDialog(getString(R.string.notice), "請選擇系統選項");
                    return;
                }

                if (point == 0) {
                    showAlertDialog(getString(R.string.notice), "點數設定不可為0");
                    return;
                }

                if (StringUtil.isBlank(limitId)) {
                    showAlertDialog(getString(R.string.notice), "請選擇點數效期");
                    return;
                }

                // The request is sent with the current field values. The dialog closes without
                // resetting them.
                sendReasonUpdate(reason);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Each call returns its own adapter over the given items. onSelected maps the tapped position
     * back to that row, stores its id in the field named by tagType, and calls notifyDataChanged
     * so every tag is redrawn through createItemView with the new highlight. An unknown tagType
     * changes no field.
     */
    private TagAdapter createTagAdapter(List items, String tagType) {
        return new TagAdapter<JSONObject>(items) {
            @Override
            public View getView(FlowViewHolder holder, int position, JSONObject jsonObject) {
                return createItemView(holder, position, jsonObject);
            }

            @Override
            public void onSelected(int position, View view) {
                super.onSelected(position, view);

                switch (tagType) {
                    case "type":
                        typeId = ((JSONObject) items.get(position)).optString("type_id");
                        break;

                    case "interval":
                        intervalId = ((JSONObject) items.get(position)).optString("id");
                        break;

                    case "point_type":
                        pointTypeId = ((JSONObject) items.get(position)).optString("id");
                        // "01" hides the auto section. Any other id, such as "02", shows it, and
                        // that section's choice is then required on confirm.
                        if (pointTypeId.equals("01")) {
                            autoLayout.setVisibility(View.GONE);
                        } else {
                            autoLayout.setVisibility(View.VISIBLE);
                        }
                        break;

                    case "auto":
                        autoId = ((JSONObject) items.get(position)).optString("id");
                        break;

                    case "limit":
                        limitId = ((JSONObject) items.get(position)).optString("id");
                        break;
                }

                notifyDataChanged();
            }

            public View createItemView(FlowViewHolder holder, int position, JSONObject jsonObject) {
                // Inflates with the holder as parent but does not attach, so the tag gets the
                // holder's layout params and the adapter can still return the view.
                View layout = layoutInflater.inflate(R.layout.item_type1, holder, false);

                LinearLayout linearLayout = (LinearLayout) layout.findViewById(R.id.layout);
                ImageView icon = (ImageView) layout.findViewById(R.id.img);
                AlleTextView name = (AlleTextView) layout.findViewById(com.youth.banner.R.id.text);

                // the reason types' rows hold type_id/type_name; the other rows id/name
                String id = jsonObject.optString(tagType.equals("type") ? "type_id" : "id");
                name.setText(jsonObject.optString(tagType.equals("type") ? "type_name" : "name"));

                // && binds tighter than ||, so each line is its own pair of tag kind and matching
                // field. For example, with tagType "limit", limitId "3" and a row id of "3", the
                // tag gets white text, a green border and a visible icon, while every other limit
                // row stays grey.
                if (tagType.equals("point_type") && pointTypeId.equals(id)
                        || tagType.equals("type") && typeId.equals(id)
                        || tagType.equals("interval") && intervalId.equals(id)
                        || tagType.equals("limit") && limitId.equals(id)
                        || tagType.equals("auto") && autoId.equals(id)) {
                    name.setTextColor(Color.parseColor("#ffffff"));
                    linearLayout.setBackgroundResource(R.drawable.pub_btn_green_stroke);
                    icon.setVisibility(View.VISIBLE);
                } else {
                    name.setTextColor(Color.parseColor("#a8a8a8"));
                    linearLayout.setBackgroundResource(R.drawable.pub_btn_grey_stroke4);
                    icon.setVisibility(View.GONE);
                }

                return layout;
            }
        };
    }

    /**
     * The dialog cannot be dismissed by tapping outside or by back. The confirm button has no
     * listener, so pressing it only closes the dialog.
     */
    private void showAlertDialog(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    /**
     * The loading dialog stays up until onResult or onResultArray dismisses it. The uuid becomes
     * "" when intentData lacks it. The name "getReason" passed here is the case onResultArray
     * matches.
     */
    private void loadReasons() {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();

        try {
            JSONObject params = new JSONObject();
            params.put("method", "getReason");
            params.put("activity_uuid", intentData.optString("uuid"));

            IpointApi api = new IpointApi(this);
            api.selectReason("getReason", appGlobals.getTargetUrlBase(), params, userInfo.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * point is sent as a number and the ids as strings. autoId is sent even when it is empty or
     * when the point type is "01". The name "updateIpointReason" is the case onResultArray matches
     * to show the outcome toast and reload.
     */
    private void sendReasonUpdate(String reason) {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();

        try {
            JSONObject params = new JSONObject();
            params.put("method", "updateIpointReason");
            params.put("activity_uuid", intentData.optString("uuid"));
            params.put("reason", reason);
            params.put("point", point);
            params.put("type_id", typeId);
            params.put("interval_id", intervalId);
            params.put("point_type_id", pointTypeId);
            params.put("auto_id", autoId);
            params.put("point_limit_id", limitId);

            IpointApi api = new IpointApi(this);
            api.updateReason("updateIpointReason", appGlobals.getTargetUrlBase(), params, userInfo.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any object result is shown as an error. The message keeps only the text after its first
     * colon, so "E01:Bad" becomes "Bad". With no colon, indexOf gives -1 and substring(0) keeps
     * the whole text. A result without "message" falls back to the unknown-error string.
     */
    @Override
    public void onResult(JSONObject jsonObject, String ApiName) {
        loadingDialog.dismiss();

        try {
            String errMsg = jsonObject.has("message")
                    ? jsonObject.getString("message")
                    : getString(R.string.unkoown_error);
            errMsg = errMsg.substring(errMsg.indexOf(":") + 1);

            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(errMsg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Dismissing the loading dialog first ends the wait for both request kinds. Any other ApiName
     * is logged and ignored.
     */
    @Override
    public void onResultArray(JSONArray jsonArray, String ApiName, JSONObject params) throws JSONException {
        AppLog.debug(simpleClassName, "ApiName = " + ApiName + " para = " + jsonArray + " extra = " + params);
        loadingDialog.dismiss();

        switch (ApiName) {
            case "getReason":
                // An empty array leaves the earlier lists, counts and selected tab as they were.
                if (jsonArray.length() > 0) {
                    allReasons = new ArrayList();
                    positiveReasons = new ArrayList();
                    negativeReasons = new ArrayList();
                    systemReasons = new ArrayList();

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject tmpJSON = jsonArray.optJSONObject(i);
                        String tmpPointTypeId = tmpJSON.optString("point_type_id");
                        // A missing point reads as "0". A point type "01" row with point 0 matches
                        // none of the branches below and is dropped, even from the all list, so
                        // the all count always equals the sum of the other three.
                        String tmpValue = tmpJSON.optString("point", "0");

                        if (tmpPointTypeId.equals("01") && Integer.parseInt(tmpValue) > 0) {
                            // The tint is stored inside the row itself. onBindViewHolder reads it
                            // back and uses "#e6e6e6" for any row that lacks it.
                            tmpJSON.put("color", IpointCommon.colors[0]);
                            allReasons.add(tmpJSON);
                            positiveReasons.add(tmpJSON);
                        } else if (tmpPointTypeId.equals("01") && Integer.parseInt(tmpValue) < 0) {
                            tmpJSON.put("color", IpointCommon.colors[1]);
                            allReasons.add(tmpJSON);
                            negativeReasons.add(tmpJSON);
                        } else if (tmpPointTypeId.equals("02")) {
                            tmpJSON.put("color", IpointCommon.colors[2]);
                            allReasons.add(tmpJSON);
                            systemReasons.add(tmpJSON);
                        }
                    }

                    allCountText.setText(String.valueOf(allReasons.size()));
                    positiveCountText.setText(String.valueOf(positiveReasons.size()));
                    negativeCountText.setText(String.valueOf(negativeReasons.size()));
                    systemCountText.setText(String.valueOf(systemReasons.size()));

                    // After every non-empty load the view returns to the all tab, whichever tab
                    // was open before.
                    showTabReasons(0);
                }
                break;

            case "updateIpointReason":
                // A missing "value" reads as 0, which counts as a failure. The list reloads
                // whether or not the save worked.
                if (jsonArray.optJSONObject(0).optInt("value") > 0) {
                    Toast.makeText(this, "新增事由成功", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "新增事由失敗", Toast.LENGTH_SHORT).show();
                }

                loadReasons();
                break;
        }
    }

    /**
     * Shows whichever list setItems last gave it. It holds a reference rather than a copy, and
     * notifyDataSetChanged redraws every row.
     */
    public class ReasonAdapter extends RecyclerView.Adapter<ReasonAdapter.ReasonViewHolder> {
        private final LayoutInflater inflater;
        private List items;

        public ReasonAdapter(Context context, List items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        public void setItems(List items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public ReasonViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = this.inflater.inflate(R.layout.item_ipoint_reason, viewGroup, false);
            return new ReasonViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ReasonAdapter.ReasonViewHolder viewHolder, final int position) {
            // Rows are JSONObjects, so the cast depends on the lists holding only the rows put in
            // onResultArray.
            JSONObject tmpJSON = (JSONObject) items.get(position);

            try {
                String tmpTypeId = tmpJSON.optString("type_id");
                String tmpReason = tmpJSON.optString("reason");
                String tmpIntervalId = tmpJSON.optString("interval_id");
                String tmpPointTypeId = tmpJSON.optString("point_type_id");
                String tmpAutoId = tmpJSON.optString("auto_id");
                int tmpPoint = tmpJSON.optInt("point");
                String tmpLimitId = tmpJSON.optString("point_limit_id");
                String tmpColor = tmpJSON.optString("color", "#e6e6e6");

                // The ids are turned into display names through IpointCommon's lookup maps, and
                // only the type, interval and limit names reach the screen.
                String typeName = IpointCommon.reasonTypeNames.get(tmpTypeId);
                String intervalName = IpointCommon.subjectMap.get(tmpIntervalId);
                String pointTypeName = IpointCommon.scoreMap.get(tmpPointTypeId);
                String autoName = IpointCommon.activityMap.get(tmpAutoId);
                String limitName = IpointCommon.ruleMap.get(tmpLimitId);

                viewHolder.cardView.setCardBackgroundColor(Color.parseColor(tmpColor));
                viewHolder.typeText.setText(typeName);
                // The reason text is laid out as "reason(interval)" with the limit name on the
                // next line.
                viewHolder.reasonText.setText(String.format(
                        "%s(%s)\n%s",
                        tmpReason, intervalName, limitName
                ));
                // Positive values get a "+" added: 5 shows as "+5點", -3 as "-3點" and 0 as "0點".
                viewHolder.pointText.setText(String.format(
                        "%s點",
                        (tmpPoint > 0) ? "+" + tmpPoint : tmpPoint
                ));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        /**
         * Looks up the row's views once when the holder is created, so binding a row does not
         * repeat findViewById.
         */
        class ReasonViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            CardView cardView;
            AlleTextView typeText;
            AlleTextView reasonText;
            AlleTextView pointText;

            ReasonViewHolder(View itemView) {
                super(itemView);
                layout = (LinearLayout) itemView.findViewById(R.id.layout);
                cardView = (CardView) itemView.findViewById(R.id.card_type);
                typeText = (AlleTextView) itemView.findViewById(R.id.tv_type);
                reasonText = (AlleTextView) itemView.findViewById(R.id.tv_reason);
                pointText = (AlleTextView) itemView.findViewById(R.id.tv_point);
            }
        }
    }
}
