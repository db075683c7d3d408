/*
 * Shows a non-cancelable dialog listing login records for the mobiles array passed in.
 * Construction inflates the layout, sizes the window, binds and styles the views, wires the close
 * button, then creates the list adapter and sends one GET request with the mobiles as payload. On
 * success the returned array becomes the adapter's data and bindItem fills each row. On error an
 * error dialog is shown from the owner context and this dialog is dismissed. The static accessors
 * let the anonymous API callback reach this dialog's adapter and context.
 */
package app.clinic;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.client.ApiRequest;

import app.core.AppGlobals;
import app.core.AppLog;
import app.core2.AccountManager;
import app.date.DateTools;
import app.ui.StyledDialogBuilder;
import app.ui.ViewStyler;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

public class ClinicDocLoginRecordDialog extends Dialog {
    private final String tag = "ClinicDocLoginRecordDialog";
    private Context context;
    private final AppGlobals config;

    private LinearLayout dialogLayout;
    private ImageView closeBtn;
    private LinearLayout titleLayout;
    private AlleTextView tvTitle;
    private RecyclerView recyclerView;
    private RecyclerAdapter adapter;

    /**
     * Sent unchanged as the "mobiles" field of the request payload.
     */
    private JSONArray mobiles;


    public ClinicDocLoginRecordDialog(Context context, JSONArray mobiles) {
        super(context);
        // The layout must be set before setupWindow, because bindViews looks the views up in it.
        setContentView(R.layout.dialog_clinic_doc_login_record); // 對應 XML 檔名

        this.context = context;
        this.config = AppGlobals.getInstance();
        this.mobiles = mobiles;
        // Runs last so that context and config, which sizing and styling use, are already
        // assigned.
        setupWindow();
    }

    private void setupWindow() {
        // Back presses and outside touches do not close the dialog; only the close button or a
        // failed request dismisses it.
        setCancelable(false);
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // Width is 80% of config.getScreenWidth(); for example, 1000 gives 800. Height keeps
            // the window default.
            int width = (int)(config.getScreenWidth() * 0.8);
            layoutParams.width = width;
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setAttributes(layoutParams);
        }

        // bindViews must run before the styling, listener and list steps, because all of them use
        // the view fields it fills.
        bindViews();
        applyStyles();
        bindListeners();

        setupRecycler();
    }

    private void bindViews() {
        dialogLayout = findViewById(R.id.dialog_layout);
        closeBtn = findViewById(R.id.close_btn);

        titleLayout = findViewById(R.id.title_layout);
        tvTitle = findViewById(R.id.tv_title);

        recyclerView = findViewById(R.id.recyclerView);
    }

    private void applyStyles() {
        ViewStyler.with(context)
                .backgroundColor(Color.WHITE)
                .cornerRadius(22.0F)
                .applyTo(dialogLayout);

        ViewStyler.with(context)
                .backgroundColor("#F0F0F0")
                .cornerRadii(22.0F, 22.0F, 0.0F, 0.0F)
                .applyTo(titleLayout);
    }

    private void bindListeners() {
        closeBtn.setOnClickListener(view -> onCloseClicked(view));
    }

    private void onCloseClicked(View v) {
        dismiss();
    }

    private void setupRecycler() {

        // Each row is inflated from the item layout and passed to bindItem with its JSON object
        // and position.
        adapter = new RecyclerAdapter(context, R.layout.item_clinic_doc_login_record, (holder, content, pos) -> bindItem(holder,content,pos));

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        // The adapter is assigned before the request starts, so the success callback finds it
        // through getAdapter.
        loadRecords();
    }

    private void bindItem(ItemHolder holder,JSONObject record, int pos) {
        LinearLayout layout = holder.getView(R.id.layout);
        LinearLayout linearInfo = holder.getView(R.id.linear_info);
        ImageView imgHead =  holder.getView(R.id.img_head);
        AlleTextView tvName =  holder.getView(R.id.tv_name);
        AlleTextView tvPosname =  holder.getView(R.id.tv_posname);
        AlleTextView tvLastLoginTime =  holder.getView(R.id.tv_lastLoginTime);

        // optString yields an empty string for a missing key, so a record without a name or
        // posname shows blank text instead of failing.
        String name = record.optString("name");
        String posname = record.optString("posname");
        String lastLoginTime = DateTools.formatDate(record.optString("lastLoginTime"),"yyyy-MM-dd HH:mm");
        String staffAuth = record.optString("staff_auth");

        ViewStyler.with(context)
                .backgroundColor("#007BA0")
                .cornerRadius(5.0F)
                .padding(2.0F, 2.0F, 5.0F, 5.0F)
                .applyTo(tvPosname);
        tvName.setText(name);
        tvPosname.setText(posname);
        tvLastLoginTime.setText(String.format("最後登入時間：%s",lastLoginTime));

        // A record with staff_auth "4" gets the blue head tint. Any other value gets grey, and
        // because the literal is on the left, an absent key also falls to grey.
        if("4".equals(staffAuth)){
            imgHead.setColorFilter(Color.parseColor("#007BA0")); //主色
        }else{
            imgHead.setColorFilter(Color.parseColor("#BEBEBE"));
        }
    }

    private void loadRecords() {
        try {
            JSONObject para = new JSONObject();

            // The payload carries the mobiles array exactly as it was given at construction.
            para.put("mobiles", mobiles);

            String apiUrl = LoveClinicHelper.getClinicUrl("b/love-clinic/{router}/{auth}/regist/r/get_logged_record");

            ApiRequest apiRequest = new ApiRequest(config.getTargetUrlBase(), apiUrl);

            apiRequest.setPayload(para);

            // The access token is attached only when the current user's role is "par"; other roles
            // send the request without it.
            if("par".equals(AccountManager.getInstance().getCurrentUser().getRole())){
                apiRequest.setAccessToken(config.getAccessToken());
            }

            apiRequest.executeRequest("GET", new ApiRequest.ResultCallback() {
                @Override
                public void onSuccess(JSONArray result, JSONObject response) {
                    try {
                        AppLog.debug("API_SUCCESS", "sub_clinic_undo = " + result.toString());
                        // An empty result is replaced with a fresh empty array, so the adapter
                        // still receives an array and the list shows no rows.
                        if (result.length() <= 0) {
                            result = new JSONArray();
                        }

                        getAdapter(ClinicDocLoginRecordDialog.this).setData(result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String errorMessage) {
                    AppLog.debug("API_FAIL", "sub_clinic_undo = " + errorMessage);

                    // The error dialog is built on the owner context, not on this dialog, and this
                    // dialog is dismissed right after it is shown.
                    StyledDialogBuilder.with(getOwnerContext(ClinicDocLoginRecordDialog.this))
                            .setTitle(getOwnerContext(ClinicDocLoginRecordDialog.this).getString(R.string.error))
                            .setMessageText(errorMessage)
                            .show();
                    dismiss();
                }
            });

        } catch (Exception e) {
            // If building the payload or the request throws, no request is sent and the dialog
            // stays open with an empty list.
            e.printStackTrace();
        }
    }

    /**
     * Package-level accessor that the anonymous callback uses to reach the adapter of the given
     * dialog.
     */
    static RecyclerAdapter getAdapter(ClinicDocLoginRecordDialog clinicDocLoginRecordDialog) {
        return clinicDocLoginRecordDialog.adapter;
    }

    static Context getOwnerContext(ClinicDocLoginRecordDialog clinicDocLoginRecordDialog) {
        return clinicDocLoginRecordDialog.context;
    }
}
