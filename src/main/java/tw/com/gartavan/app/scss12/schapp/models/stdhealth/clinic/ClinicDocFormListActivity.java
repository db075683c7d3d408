/*
 * Lists the forms of the clinic passed as the JSON "clinic" extra, fetched from sub_clinic_list by
 * that clinic's uuid. onCreate parses the extra and sets up the bar, the clinic name and the list.
 * onResume calls loadForms, so the list loads on first display and again each time the user comes
 * back, for example from the form web view. A successful reply fills the adapter and toggles the
 * empty text, and an error shows a dialog. Tapping a row opens ClinicWebviewActivity for that
 * form.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth.clinic;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.ItemHolder;
import adapter.RecyclerAdapter;
import api.client.ApiRequest;
import app.clinic.LoveClinicHelper;
import app.core.AppGlobals;
import app.core.AppLog;
import app.ui.StyledDialogBuilder;
import base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * The clinic's re-exam result forms (診所回條), opened from ClinicDocMainActivity with the current
 * clinic as the JSON string extra "clinic" (uuid, name). A form opens ClinicWebviewActivity with
 * "sub_clinic_uuid" and "chk_type", as after a new form is made from a scanned parent QR.
 */
public class ClinicDocFormListActivity extends BaseActivity {
    private AppGlobals session;
    /**
     * Starts as an empty object, so every optString below yields "" when the extra is missing or
     * cannot be parsed.
     */
    private JSONObject clinic = new JSONObject();
    private TextView emptyText;
    private RecyclerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clinic_doc_form_list);
        session = AppGlobals.getInstance();
        try {
            // Any parse failure is only printed, and clinic stays the empty object.
            clinic = new JSONObject(getIntent().getStringExtra("clinic"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        setupNavigationBar();
        ((TextView) findViewById(R.id.clinicText)).setText(clinic.optString("name"));
        emptyText = findViewById(R.id.emptyText);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        adapter = new RecyclerAdapter(this, R.layout.item_clinic_doc_form_list, this::bindRow);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Placed in onResume rather than onCreate, so the list refreshes after returning from a
        // form.
        loadForms();
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftView(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null,
                -1, v -> finish()));
        navigationBar.setTitle("回條列表");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
        }
        ft.commitAllowingStateLoss();
    }

    private void loadForms() {
        try {
            JSONObject payload = new JSONObject();
            // The clinic's uuid is sent as "sight_uuid"; without a clinic extra it is "".
            payload.put("sight_uuid", clinic.optString("uuid"));
            String api = LoveClinicHelper.getClinicUrl("b/love-clinic/{router}/{auth}/newSubClinic/r/sub_clinic_list");
            new ApiRequest(session.getTargetUrlBase(), api)
                    .setPayload(payload)
                    .setAccessToken(session.getAccessToken())
                    .executeSyit("GET", new ApiRequest.ResultCallback() {
                        @Override
                        public void onSuccess(JSONArray response, JSONObject extra) {
                            AppLog.debug(tag, "sub_clinic_list = " + response);
                            adapter.setData(response);
                            emptyText.setVisibility(response.length() == 0 ? View.VISIBLE : View.GONE);
                        }

                        @Override
                        public void onError(String error) {
                            AppLog.debug(tag, "sub_clinic_list = " + error);
                            // The outer this is required here because this code sits inside the
                            // anonymous callback.
                            StyledDialogBuilder.with(ClinicDocFormListActivity.this)
                                    .setTitle(getString(R.string.error))
                                    .setMessageText(error)
                                    .show();
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void bindRow(ItemHolder holder, JSONObject item, int position) {
        ((TextView) holder.getView(R.id.nameText)).setText(item.optString("stdname"));
        ((TextView) holder.getView(R.id.formText)).setText(String.format("%s結果通知單 %s",
                item.optString("chk_type_noti_str"), item.optString("lib_name")).trim());
        holder.itemView.setOnClickListener(v -> {
            // The tap is ignored whenever session.isRapidTap() returns true.
            if (session.isRapidTap())
                return;
            Intent intent = new Intent(this, ClinicWebviewActivity.class);
            // The form's own "uuid" is passed on as "sub_clinic_uuid".
            intent.putExtra("sub_clinic_uuid", item.optString("uuid"));
            intent.putExtra("chk_type", item.optString("chk_type"));
            startActivity(intent);
        });
    }
}
